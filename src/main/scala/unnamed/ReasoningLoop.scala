package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

/**
 * Represents a summary of the reasoning for a single loop in an activity.
 */
case class ReasoningLoop(
    loopNumber: Int,
    reasoning: String,
    private val plan: List[PlannedActionInfo],
    executedActions: List[ExecutedActionInfo],
    usageStats: Option[UsageStats] = None,
    thinking: Option[String] = None
)

object ReasoningLoop {
  /**
   * Derivation needs a circe Configuration given in scope, which decides field naming and whether
   * defaults fill missing fields.
   */
  given Encoder[ReasoningLoop] = ConfiguredEncoder.derived
  given Decoder[ReasoningLoop] = ConfiguredDecoder.derived
}
