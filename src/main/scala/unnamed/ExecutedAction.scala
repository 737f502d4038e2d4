/*
 * Records the outcome of running one planned action: a success flag, an optional digest or error
 * text, the duration in milliseconds, and usage.
 */
package unnamed

/**
 * The loop number and the usage stats are optional, so either may be absent.
 */
final case class ExecutedAction(planned: PlannedAction,
                                                 success: Boolean,
                                                 digest: Option[ActionDigest],
                                                 error: Option[String],
                                                 durationMs: Long,
                                                 loopNumber: Option[Int],
                                                 actionUsage: Option[UsageStats])
