package unnamed

import io.circe.*

object RoleCompanion:
  /**
   * Outside Role's companion, so implicit search misses these without importing
   * RoleCompanion.given.
   */
  given Encoder[Role] = EnumCodecs.enumEncoder[Role]
  given Decoder[Role] = EnumCodecs.enumDecoder[Role](Role.values, "role")
