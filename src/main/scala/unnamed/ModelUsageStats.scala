package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/** Immutable usage statistics for a model.
  * 
  * @param promptEvalCount Number of tokens processed in prompt evaluation
  * @param evalCount Number of tokens generated in model evaluation
  * @param llmCallCount Number of LLM inference API calls made
  * @param lostPromptEvalCount Number of prompt tokens lost
  * @param lostEvalCount Number of generated tokens lost
  * @param lostLlmCallCount Number of lost LLM calls
  */
case class ModelUsageStats(
  promptEvalCount: Int = 0,
  evalCount: Int = 0,
  llmCallCount: Int = 0,
  lostPromptEvalCount: Int = 0,
  lostEvalCount: Int = 0,
  lostLlmCallCount: Int = 0
)

object ModelUsageStats:
  /** Usage stats instance with all counters set to zero. */
  val empty: ModelUsageStats =
    ModelUsageStats(0, 0, 0, 0, 0, 0)

  given Encoder[ModelUsageStats] =
    // Configuration.default leaves field names unchanged, so JSON keys are exactly the Scala
    // parameter names the decoder reads back.
    ConfiguredEncoder.derived[ModelUsageStats](using Configuration.default)

  // Missing fields fall back to their default values when decoding
  given Decoder[ModelUsageStats] =
    // For example {"evalCount": 5} decodes to evalCount 5 with every other counter 0.
    ConfiguredDecoder.derive[ModelUsageStats](useDefaults = true)
