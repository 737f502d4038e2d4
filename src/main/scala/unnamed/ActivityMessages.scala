package unnamed

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import hefty.core.instrument.{InstrumentResult, InvocationContext, RiskLevel}
import io.circe.Json
import org.apache.pekko.actor.typed.ActorRef

object ActivityMessages {

  /**
   * Sealed, so pattern matches over commands are checked for exhaustiveness against the cases in
   * this file.
   */
  sealed trait ActivityCommand

  final case class StopActivity(
    activityId: String,
    conversationId: String,
    notifyRef: ActorRef[ActivityNotification],
    requesterPublicKey: Option[String]
  ) extends ActivityCommand

  final case class InjectCue(
    activityId: String,
    conversationId: String,
    cue: String,
    notifyRef: ActorRef[ActivityNotification],
    requesterPublicKey: Option[String]
  ) extends ActivityCommand

  /**
   * Only personaAllowedRiskLevel has a default, but priority and pinnedKnowledgeIds after it have
   * none. Callers must still pass both, so the default only helps with named arguments.
   */
  final case class ProcessActivity(
    activity: Activity,
    conversation: Conversation,
    notifyRef: ActorRef[ActivityNotification],
    autonomous: Boolean,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    personaPreamble: Option[String],
    personaProviderPreference: Option[ProviderPreference],
    personaAllowedRiskLevel: Option[RiskLevel] = None,
    priority: Int,
    pinnedKnowledgeIds: List[String]
  ) extends ActivityCommand

  final case class ChildDone(activityId: String) extends ActivityCommand

  /**
   * maxReflectionLoops and availableInstruments are functions, so their values are fetched on each
   * call and later changes show up without a new config.
   */
  case class ExecutionConfig(
    maxRetries: Int = 3,
    maxReflectionLoops: () => Int,
    instrumentInvoker: (String, Json, InvocationContext) => scala.concurrent.Future[InstrumentResult],
    availableInstruments: () => List[InstrumentInfo],
    dataDir: Option[java.nio.file.Path],
    resolveMaxTimeout: String => Long,
    actionTimeoutBufferMs: Long,
    externalBaseUrl: Option[String],
    instrumentFilter: Option[RoleBasedInstrumentFilter],
    /** Instruments shown in prompts. If None, falls back to availableInstruments. */
    availablePromptInstruments: Option[() => List[InstrumentInfo]],
    /** Builds the keyword catalog from an optional focus argument. */
    keywordCatalog: Option[Option[String] => String],
    /** Shared mutable reference to the account info. */
    accountInfoRef: java.util.concurrent.atomic.AtomicReference[Option[AccountInfo]]
  ) {
    /** Resolved prompt instruments — uses availablePromptInstruments if provided, else availableInstruments. */
    def promptInstruments: () => List[InstrumentInfo] =
      // getOrElse hands back the function itself, not a list, so the instruments are read again on
      // every call rather than fixed when the config is built.
      availablePromptInstruments.getOrElse(availableInstruments)
  }
}
