/*
 * Holds the types a reasoning loop passes between iterations and returns: an exception for hitting
 * the loop cap, the final result, per-iteration state copied forward, and two holders that gather
 * usage and completed loops through atomic references.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference

object ReasoningTypes {

  /** Thrown when the reasoning loop limit is reached without a decision from the model. */
  class ReasoningLoopLimitException(loops: Int)
    extends RuntimeException(
      s"Exceeded the maximum number of reasoning loops ($loops) without a decision from the model")

  final case class ReasoningResult(
    response: String,
    reasoningLoops: List[ReasoningLoop],
    usageStats: Option[UsageStats],
    finalContext: ReasoningContext,
    truncated: Boolean,
    finishReason: Option[String],
  )

  /**
   * State accumulated across reasoning loop iterations.
   */
  final case class LoopState(
    context: ReasoningContext,
    allExecutedActions: List[ExecutedAction] = List.empty,
    completedLoops: List[ReasoningLoop] = List.empty,
    loopCount: Int = 0,
    activityActionOffset: Int = 0,
    usageStats: UsageStats = UsageStats.empty,
    continuationRounds: Int = 0,
    continuationPrefix: Option[String] = None,
    truncationReattempts: Int = 0,
  ) {

    /**
     * Returns a copy with usage summed; the receiver is unchanged, so callers must keep the
     * result.
     */
    def addUsage(usage: UsageStats) =
      this.copy(usageStats = this.usageStats.plus(usage))
  }

  final class UsageStatsHolder {
    val ref = new AtomicReference[UsageStats](UsageStats.empty)

    /**
     * updateAndGet may rerun the merge if another thread changed ref first, so mergeUsage must
     * have no side effects.
     */
    def accumulate(usage: UsageStats): Unit = ref.updateAndGet(existing => ReasoningPhase.mergeUsage(usage, existing))
  }

  final class ExecutedLoopsHolder {
    private val ref = new AtomicReference[List[ReasoningLoop]](List.empty)

    def addLoop(loop: ReasoningLoop): Unit = ref.updateAndGet(existing => ReasoningPhase.appendCompletedLoop(loop, existing))

    /**
     * Returns the immutable list as read now; later addLoop calls swap the reference without
     * changing it.
     */
    def getLoops: List[ReasoningLoop] = ref.get
  }
}
