/*
 * Bundles one completion's results: reply text, reasoning loops, usage, final context and finish
 * state.
 */
package unnamed

case class CompletionData(
  activity: Activity,
  conversation: Conversation,
  response: String,
  reasoningLoops: List[ReasoningLoop],
  usageStats: Option[UsageStats],
  finalContext: ReasoningContext,
  truncated: Boolean,
  finishReason: Option[String]
)
