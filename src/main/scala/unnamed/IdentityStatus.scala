package unnamed

import io.circe.{Decoder, Encoder}

/**
 * Identity status enumeration
 */
enum IdentityStatus:
  /**
   * Active is the default status for every Identity.
   */
  case Active, Suspended, Revoked

object IdentityStatus:
  given Encoder[IdentityStatus] = EnumCodecs.enumEncoder[IdentityStatus]
  /**
   * The decoder gets the full case list plus a label for the kind of value.
   */
  given Decoder[IdentityStatus] = EnumCodecs.enumDecoder(values, "identity status")
