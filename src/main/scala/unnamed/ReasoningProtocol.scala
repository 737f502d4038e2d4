/*
 * Defines the messages of a reasoning run as cases of one sealed Step type, from a cue through
 * enrichment, context and reasoning results to failure or stop, plus a Deps record grouping the
 * store, configs and services a run uses.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef
import unnamed.ActivityMessages.ExecutionConfig
import unnamed.ConversationProtocol.ConversationConfig

/**
 * Messages of a reasoning run and the dependencies it needs.
 */
object ReasoningProtocol {

  /**
   * Being sealed, a match over Step gets compiler exhaustiveness checks against the cases below.
   */
  sealed trait Step

  final case class Stop(reason: String, notifyRefOverride: Option[ActorRef[ActivityNotification]]) extends Step

  final case class Cue(cue: String) extends Step
  final case class EnrichmentDone(enrichment: Enrichment) extends Step
  final case class ContextDone(context: List[ConversationMessage]) extends Step
  case object PreReasoningReady extends Step
  final case class ReasoningDone(
    response: String,
    reasoningLoops: List[ReasoningLoop],
    usageStats: Option[UsageStats],
    finalContext: ReasoningContext,
    truncated: Boolean,
    finishReason: Option[String]
  ) extends Step

  /**
   * Failed and Stopped both carry completed loops and usage already spent, so earlier work
   * survives the end of a run; Failed may also hold a partial response.
   */
  final case class Failed(
    error: String,
    partial: Option[String],
    lostUsage: Option[UsageStats],
    completedLoops: List[ReasoningLoop]
  ) extends Step

  final case class Stopped(
    reason: String,
    lostUsage: Option[UsageStats],
    completedLoops: List[ReasoningLoop]
  ) extends Step

  final case class Deps(
    store: ConversationStore,
    config: ConversationConfig,
    cognitionProvider: CognitionProvider,
    executionConfig: ExecutionConfig,
    signalManager: SignalManager,
    sessionManager: Option[ActorRef[SessionManager.Command]],
    i18nService: I18nService
  )
}
