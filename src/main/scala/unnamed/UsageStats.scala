package unnamed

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
   * Only the top-level lost counters are checked; per-model lost counts are not looked at, and
   * negative values do not count as lost.
   */
  def hasLostCalls: Boolean = lostPromptEvalCount > 0 || lostEvalCount > 0 || lostLlmCallCount > 0

  /**
   * Model entries are kept with zeroed current counts, and model, action, instrument, learning and
   * credit data do not carry over.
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
   * Knowledge counts are overwritten rather than added to, and lost counts are not included in
   * them.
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
   * The model set on other takes precedence; this model is kept only when other has none.
   */
  def plus(other: UsageStats): UsageStats = {
    // Counts are Int and add without any bound check, so very large totals wrap around to
    // negative.
    UsageStats(
      promptEvalCount = promptEvalCount + other.promptEvalCount,
      evalCount = evalCount + other.evalCount,
      model = other.model.orElse(model),
      actionCount = actionCount + other.actionCount,
      totalActionDurationMs = totalActionDurationMs + other.totalActionDurationMs,
      instrumentUsage = other.instrumentUsage.foldLeft(instrumentUsage) {
        // Keys from either side are kept and shared keys are summed, e.g. {a:1} plus {a:2, b:3}
        // gives {a:3, b:3}.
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
          // A model only present in other starts from ModelUsageStats.empty before adding.
          val current = m.getOrElse(s, ModelUsageStats.empty)
          // Per-model sums field by field, so current and lost counts per model stay separate
          // after merging.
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
