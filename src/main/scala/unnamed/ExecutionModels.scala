/*
 * Holds two plain data records with no behaviour: a run environment bundling the session,
 * notifier, config, signal manager and optional paths and limits, and a result that splits actions
 * into executed ones, at most one failure and discarded plans.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorRef
import java.util.concurrent.atomic.AtomicReference

object ExecutionModels {

  /**
   * accountInfoRef is the only mutable field, and copy() reuses the same AtomicReference, so an
   * update through one copy is seen by every copy.
   */
  case class ExecutionEnv(
      sessionId: String,
      notifyRef: ActorRef[ActivityNotification],
      executionConfig: ActivityMessages.ExecutionConfig,
      signalManager: SignalManager,
      resultStore: Option[ActivityArtifacts],
      autonomous: Boolean,
      loopNumber: Int,
      publicKey: Option[String],
      dataDir: Option[java.nio.file.Path],
      localApiBaseUrl: Option[String],
      userAgent: Option[String],
      conversationDirPath: Option[String],
      accountInfoRef: AtomicReference[Option[AccountInfo]],
      agentLanguage: Option[String],
      personaAllowedRiskLevel: Option[
        hefty.core.instrument.RiskLevel
      ]
  )

  /**
   * Callers that omit executionUsage get UsageStats.empty.
   */
  final case class ExecutionResult(
      executed: List[ExecutedAction],
      failed: Option[ExecutedAction],
      discarded: List[PlannedAction],
      activityActionOffset: Int,
      executionUsage: UsageStats = UsageStats.empty
  )
}
