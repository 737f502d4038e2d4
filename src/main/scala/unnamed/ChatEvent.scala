package unnamed

/**
 * Sealed, so the compiler checks matches over ChatEvent for exhaustiveness.
 */
sealed trait ChatEvent
object ChatEvent:
  case class Content(text: String) extends ChatEvent
  case class Response(text: String) extends ChatEvent
  case class Usage(stats: UsageStats) extends ChatEvent
  case class Thinking(text: String) extends ChatEvent
  case class Finish(reason: String) extends ChatEvent

  // True for finish reasons that mean the output was cut off rather than completed normally
  def isLimitFinishReason(reason: String): Boolean =
    // Exact, case-sensitive match; every other reason counts as normal completion.
    reason == "length" || reason == "content_filter"
