package unnamed

import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

object UsageStats {
  val empty: UsageStats = UsageStats(
    0,
    0,
    None,
    0,
    0,
    Map.empty,
    0,
    Map.empty,
    0,
    0,
    0,
    Map.empty,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    Map.empty
  )

  // Negative values are clamped to zero.
  def withLostLlmCallCount(i: Int): UsageStats = UsageStats(
    0,
    0,
    None,
    0,
    0,
    Map.empty,
    0,
    Map.empty,
    0,
    0,
    math.max(0, i),
    Map.empty,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    Map.empty
  )

  /**
   * Records one LLM call. A model usage entry is added only when a model is given:
   * forModel(Some("m"), 10, 5) maps "m" to (10, 5, 1) with llmCallCount 1.
   */
  def forModel(
    model: Option[String],
    promptEvalCount: Int,
    evalCount: Int
  ): UsageStats = UsageStats(
    promptEvalCount,
    evalCount,
    model,
    0,
    0,
    Map.empty,
    1,
    Map.empty,
    0,
    0,
    0,
    model.fold(Map.empty[String, ModelUsageStats])(modelName => Map(modelName -> ModelUsageStats(promptEvalCount, evalCount, 1))),
    promptEvalCount,
    evalCount,
    1,
    0,
    0,
    0,
    0,
    0,
    0,
    Map.empty
  )

  /**
   * None acts as the identity, so merging two Nones yields None rather than empty stats.
   */
  def merge(left: Option[UsageStats], right: Option[UsageStats]): Option[UsageStats] = (left, right) match {
    case (Some(l), Some(r)) => Some(l.plus(r))
    case (None, _)          => right
    case (_, None)          => left
  }

  def recordUsage(
    timeMs: Long,
    name: String,
    usageStats: Option[UsageStats],
    serviceCreditsUsed: Map[String, Int]
  ): UsageStats = {
    // Missing stats count as empty. Token and lost totals carry over, per-use fields are replaced
    // by this single use, and serviceCreditsUsed replaces rather than adds.
    val l = usageStats.getOrElse(UsageStats.empty)
    UsageStats(
      l.promptEvalCount,
      l.evalCount,
      l.model,
      1,
      timeMs,
      Map(name -> 1),
      l.llmCallCount,
      Map.empty,
      l.lostPromptEvalCount,
      l.lostEvalCount,
      l.lostLlmCallCount,
      // Adds an entry for the current model unless it is already tracked
      l.model.fold(l.modelUsage)(modelName =>
        if (l.modelUsage.contains(modelName)) l.modelUsage
        else l.modelUsage.updated(modelName, ModelUsageStats(l.promptEvalCount, l.evalCount, l.llmCallCount))
      ),
      0,
      0,
      0,
      l.promptEvalCount,
      l.evalCount,
      l.llmCallCount,
      0,
      0,
      0,
      serviceCreditsUsed
    )
  }

  given Encoder[UsageStats] = ConfiguredEncoder.derived

  given Decoder[UsageStats] = {
    // JSON missing a field falls back to the case class default instead of failing to decode.
    ConfiguredDecoder.derive(useDefaults = true)
  }
}
