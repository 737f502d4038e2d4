/*
 * Tracks token counts, LLM call counts, action timing, per-name tallies and per-model usage, with
 * the totals also split into reasoning, instrument and knowledge breakdowns and kept apart from
 * "lost" counters. The companion's factories build single-event stats: forModel for one LLM call,
 * recordUsage for one action wrapping earlier stats, and withLostLlmCallCount for lost calls only.
 * plus adds two stats field by field and sums map entries key by key, and merge lifts that to
 * Options. mergeLost and withoutBreakdowns rewrite an existing value, and circe instances
 * serialize it.
 */
package unnamed

import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

/**
 * Immutable, so every operation returns a new value; the companion's factories build it
 * positionally, so reordering fields changes which counter each argument fills.
 */
case class UsageStats(promptEvalCount: Int,
                      evalCount: Int,
                      model: Option[String],
                      actionCount: Int,
                      totalActionDurationMs: Long,
                      instrumentUsage: Map[String, Int],
                      llmCallCount: Int,
                      learningCounts: Map[String, Int],
                      lostPromptEvalCount: Int,
                      lostEvalCount: Int,
                      lostLlmCallCount: Int,
                      modelUsage: Map[String, ModelUsageStats],
                      reasoningPromptEvalCount: Int,
                      reasoningEvalCount: Int,
                      reasoningLlmCallCount: Int,
                      instrumentPromptEvalCount: Int,
                      instrumentEvalCount: Int,
                      instrumentLlmCallCount: Int,
                      knowledgePromptEvalCount: Int,
                      knowledgeEvalCount: Int,
                      knowledgeLlmCallCount: Int,
                      serviceCreditsUsed: Map[String, Int]) {
  /**
   * Only strictly positive lost counters count, so zero or negative values report no loss.
   */
  def hasLostCalls: Boolean = lostPromptEvalCount > 0 || lostEvalCount > 0 || lostLlmCallCount > 0

  /**
   * For example, promptEvalCount 10 and lostPromptEvalCount 3 become lost 13 and live 0; model,
   * action data and name maps reset, while each model key stays with its live counts folded into
   * its lost ones.
   */
  def mergeLost: UsageStats = {
    // current counts move into the lost counters; everything else starts from the empty stats
    UsageStats.empty.copy(
      lostPromptEvalCount = lostPromptEvalCount + promptEvalCount,
      lostEvalCount = lostEvalCount + evalCount,
      lostLlmCallCount = lostLlmCallCount + llmCallCount,
      modelUsage = modelUsage.map { case (s, f) =>
        (s, ModelUsageStats(
          promptEvalCount = 0,
          evalCount = 0,
          llmCallCount = 0,
          lostPromptEvalCount = f.lostPromptEvalCount + f.promptEvalCount,
          lostEvalCount = f.lostEvalCount + f.evalCount,
          lostLlmCallCount = f.lostLlmCallCount + f.llmCallCount
        ))
      }
    )
  }

  /**
   * Lost counters, maps, model and action data are kept as they are; only the three breakdowns
   * change, and knowledge ends up equal to the totals.
   */
  def withoutBreakdowns: UsageStats = {
    // the whole usage is attributed to knowledge, the other breakdowns are cleared
    this.copy(
      reasoningPromptEvalCount = 0,
      reasoningEvalCount = 0,
      reasoningLlmCallCount = 0,
      instrumentPromptEvalCount = 0,
      instrumentEvalCount = 0,
      instrumentLlmCallCount = 0,
      knowledgePromptEvalCount = promptEvalCount,
      knowledgeEvalCount = evalCount,
      knowledgeLlmCallCount = llmCallCount
    )
  }

  /**
   * Counters and map values add up, but model is not symmetric: other's model wins when set, and
   * this one is kept only when other has none.
   */
  def plus(other: UsageStats): UsageStats = {
    UsageStats(
      promptEvalCount = promptEvalCount + other.promptEvalCount,
      evalCount = evalCount + other.evalCount,
      model = other.model.orElse(model),
      actionCount = actionCount + other.actionCount,
      totalActionDurationMs = totalActionDurationMs + other.totalActionDurationMs,
      instrumentUsage = other.instrumentUsage.foldLeft(instrumentUsage) {
        // Starting from this map keeps keys found only here; for example {a→2} plus {a→3, b→1}
        // gives {a→5, b→1}.
        case (m, (s, v)) => m.updated(s, m.getOrElse(s, 0) + v)
      },
      llmCallCount = llmCallCount + other.llmCallCount,
      learningCounts = other.learningCounts.foldLeft(learningCounts) {
        case (m, (s, v)) => m.updated(s, m.getOrElse(s, 0) + v)
      },
      lostPromptEvalCount = lostPromptEvalCount + other.lostPromptEvalCount,
      lostEvalCount = lostEvalCount + other.lostEvalCount,
      lostLlmCallCount = lostLlmCallCount + other.lostLlmCallCount,
      modelUsage = other.modelUsage.foldLeft(modelUsage) {
        case (m, (s, f)) =>
          // A model seen only in other starts from ModelUsageStats.empty, so its entry is copied
          // over unchanged.
          val current = m.getOrElse(s, ModelUsageStats.empty)
          m.updated(s, ModelUsageStats(
            promptEvalCount = current.promptEvalCount + f.promptEvalCount,
            evalCount = current.evalCount + f.evalCount,
            llmCallCount = current.llmCallCount + f.llmCallCount,
            lostPromptEvalCount = current.lostPromptEvalCount + f.lostPromptEvalCount,
            lostEvalCount = current.lostEvalCount + f.lostEvalCount,
            lostLlmCallCount = current.lostLlmCallCount + f.lostLlmCallCount
          ))
      },
      reasoningPromptEvalCount = reasoningPromptEvalCount + other.reasoningPromptEvalCount,
      reasoningEvalCount = reasoningEvalCount + other.reasoningEvalCount,
      reasoningLlmCallCount = reasoningLlmCallCount + other.reasoningLlmCallCount,
      instrumentPromptEvalCount = instrumentPromptEvalCount + other.instrumentPromptEvalCount,
      instrumentEvalCount = instrumentEvalCount + other.instrumentEvalCount,
      instrumentLlmCallCount = instrumentLlmCallCount + other.instrumentLlmCallCount,
      knowledgePromptEvalCount = knowledgePromptEvalCount + other.knowledgePromptEvalCount,
      knowledgeEvalCount = knowledgeEvalCount + other.knowledgeEvalCount,
      knowledgeLlmCallCount = knowledgeLlmCallCount + other.knowledgeLlmCallCount,
      serviceCreditsUsed = other.serviceCreditsUsed.foldLeft(serviceCreditsUsed) {
        case (m, (s, v)) => m.updated(s, m.getOrElse(s, 0) + v)
      }
    )
  }
}

object UsageStats {
  /**
   * Adding empty on either side of plus leaves the other stats unchanged, since its model is None
   * and its maps contribute no keys.
   */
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
   * For example, forModel(Some("m"), 100, 20) yields totals 100/20 with one call, the same numbers
   * in the reasoning breakdown, and an m entry of 100/20/1; with None the model map stays empty.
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
   * When one side is None the other is returned as it is, so both None gives None.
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
    // Missing stats count as empty, so an action with no LLM use records zero tokens.
    val l = usageStats.getOrElse(UsageStats.empty)
    // The wrapped tokens and calls are moved into the instrument breakdown, while reasoning,
    // knowledge and learningCounts are reset; serviceCreditsUsed replaces the wrapped map rather
    // than adding to it.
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

  /**
   * The default circe configuration writes each field under its declared name.
   */
  given Encoder[UsageStats] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)

  given Decoder[UsageStats] = {
    // With useDefaults, missing JSON fields would take constructor defaults, but UsageStats
    // declares none.
    ConfiguredDecoder.derive(useDefaults = true)
  }
}
