/*
 * Derives the status-update decoder with circe's default configuration, reading one status key.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

object UpdateUserStatusDecoder {
  given Decoder[UpdateUserStatusRequest] = ConfiguredDecoder.derived[UpdateUserStatusRequest](using Configuration.default)
}
