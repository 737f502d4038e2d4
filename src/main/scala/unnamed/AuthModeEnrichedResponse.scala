/*
 * JSON response with an auth mode, auth types, a setup flag and minimum password length, using
 * circe codecs derived from the fields.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

final case class AuthModeEnrichedResponse(
  mode: String,
  authTypes: List[String],
  needsSetup: Boolean,
  minPasswordLength: Int,
)

object AuthModeEnrichedResponse:
  given Encoder[AuthModeEnrichedResponse] = ConfiguredEncoder.derived
  given Decoder[AuthModeEnrichedResponse] = ConfiguredDecoder.derived
