/*
 * Models one plan step with a status, activity names and an order number, plus circe JSON codecs.
 */
package unnamed

import io.circe.*
import io.circe.derivation.*

final case class InitiativePlanStep(
  id: String,
  description: String,
  status: PlanStepStatus,
  activities: List[String],
  order: Int
)

object InitiativePlanStep:
  given Encoder[InitiativePlanStep] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[InitiativePlanStep] = ConfiguredDecoder.derived(using Configuration.default)
