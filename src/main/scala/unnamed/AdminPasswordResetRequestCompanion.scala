package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

object AdminPasswordResetRequestCompanion {
  /**
   * Default configuration expects the key "password" exactly; a missing key fails decoding.
   */
  given Decoder[AdminPasswordResetRequest] = ConfiguredDecoder.derived(using Configuration.default)
}
