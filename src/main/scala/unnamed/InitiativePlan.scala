/*
 * Models a plan with its steps and creation and update instants, plus circe JSON codecs.
 */
package unnamed

import java.time.Instant

import io.circe.Encoder
import io.circe.Decoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.ConfiguredDecoder

final case class InitiativePlan(
  description: String,
  steps: List[InitiativePlanStep],
  createdAt: Instant,
  updatedAt: Instant
)

object InitiativePlan {
  /**
   * JSON keys match the field names unchanged, and step codecs come from the InitiativePlanStep
   * companion.
   */
  given Encoder[InitiativePlan] = ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[InitiativePlan] = ConfiguredDecoder.derived(using Configuration.default)
}
