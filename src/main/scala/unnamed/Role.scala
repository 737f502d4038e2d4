package unnamed

import io.circe.*

/**
 * Role.values lists these cases in declaration order for Role's decoder.
 */
enum Role:
  case Owner, Admin, User, Guest

object Role:
  given Encoder[Role] = EnumCodecs.enumEncoder[Role]
  given Decoder[Role] = EnumCodecs.enumDecoder[Role](Role.values, "role")
