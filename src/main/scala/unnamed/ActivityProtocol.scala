package unnamed

/**
 * Protocol-level views of activities exchanged between the initiative orchestrator and its
 * callers.
 */
object ActivityProtocol:

  /** One finished activity of an initiative step: what it was for, whether it succeeded, and how
    * many reasoning loops and actions it took. */
  final case class ActivitySummary(
    stepId: String,
    activityDescription: String,
    success: Boolean,
    reasoningLoops: Int,
    actionsExecuted: Int
  )
