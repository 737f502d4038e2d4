package unnamed

import io.circe.{Decoder, Encoder}

enum IdentityStatus:
  case Active, Suspended, Revoked

object IdentityStatus:
  given Encoder[IdentityStatus] = EnumCodecs.enumEncoder[IdentityStatus]
  /**
   * The decoder gets the full case list plus a label for the kind of value.
   */
  given Decoder[IdentityStatus] = EnumCodecs.enumDecoder(values, "identity status")
