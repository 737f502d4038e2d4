package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import unnamed.UsageSinks.UserUsageSink

/**
 * Attributes knowledge-layer model usage to a user through a non-counting usage write sent to the
 * caller's session manager.
 */
object KnowledgeUsageWriter extends LazyLogging:

  /**
   * Writes a usage report through the caller's session manager. No manager or no public key drops
   * the write, logged at debug.
   */
  private def writeUsage(sink: UserUsageSink, stats: UsageStats): Unit =
    val sent = sink match
      case UserUsageSink(Some(sessionManager), Some(publicKey)) =>
        // This is a fire-and-forget tell, so no reply or delivery confirmation is awaited here.
        sessionManager ! SessionManager.AddUserUsageStats(publicKey, stats, false)
        true
      case _ => false
    // A dropped write is only logged at debug level, never raised, so callers cannot tell it
    // happened.
    if !sent then
      logger.debug(
        s"Knowledge usage write dropped — no durable channel attributed " +
          s"(sessionManager=${sink.sessionManager.isDefined} publicKey present=${sink.publicKey.isDefined})")

  /**
   * Records knowledge-source usage for the caller, with the stats' breakdowns stripped before writing.
   */
  def recordKnowledgeUsage(sink: UserUsageSink, caller: String)(stats: Option[UsageStats]): Unit =
    stats match
      // No stats means no write and no log line.
      case None =>
        ()
      case Some(summed) =>
        // Breakdowns are stripped here, so only the summed totals reach the session manager.
        val billable = summed.withoutBreakdowns
        writeUsage(sink, billable)
        // This is logged even when writeUsage dropped the write.
        logger.debug(
          s"Recorded ${billable.knowledgePromptEvalCount} knowledge-source token(s) " +
            s"(${billable.knowledgeLlmCallCount} LLM call(s), ${billable.knowledgeEvalCount} eval) " +
            s"for $caller via non-counting usage write")

  /** Records the stats of calls lost to a failure, when any can be recovered from it; otherwise nothing is written. */
  def recordLostCalls(sink: UserUsageSink, caller: String, sourceFailure: Throwable): Unit =
    // None means nothing could be recovered from the failure, so nothing is written or logged.
    ProviderFailureClassifier.describeLostAttempts(sourceFailure) match
      case None =>
        ()
      case Some(lost) =>
        writeUsage(sink, lost)
        logger.debug(
          s"Recorded ${lost.lostLlmCallCount} lost LLM call(s) for $caller via non-counting usage write")
