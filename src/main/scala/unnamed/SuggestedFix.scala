/*
 * Carries one proposed change to a named field (its current value, suggested value and reason),
 * with circe JSON encoder and decoder derived under the default configuration.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

final case class SuggestedFix(
  field: String,
  currentValue: String,
  suggestedValue: String,
  reason: String
)

object SuggestedFix:
  given Encoder[SuggestedFix] =
    ConfiguredEncoder.derived[SuggestedFix](using Configuration.default)

  given Decoder[SuggestedFix] =
    ConfiguredDecoder.derived[SuggestedFix](using Configuration.default)
