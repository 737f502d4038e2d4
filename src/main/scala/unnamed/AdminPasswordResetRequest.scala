package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

/** Request body for admin password reset — no currentPassword required. */
case class AdminPasswordResetRequest(password: String)

object AdminPasswordResetRequest {
  /**
   * Default configuration expects the key "password" exactly; a missing key fails decoding.
   */
  given Decoder[AdminPasswordResetRequest] = ConfiguredDecoder.derived(using Configuration.default)
}
