/*
 * Defines the message types for an activity actor. The ActivityCommand variants stop an activity,
 * inject a cue, start processing, or report a finished child. The ActivityEvent variants carry
 * poll results, user lookups and the bot's own identity. ExecutionConfig bundles callbacks and
 * limits that are read when an activity runs. Replies go back through the notifyRef carried by
 * each request.
 */
package unnamed

import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import hefty.core.instrument.{InstrumentResult, InvocationContext, RiskLevel}
import io.circe._
import org.apache.pekko.actor.typed.ActorRef

import java.nio.file.Path

object ActivityMessages {

  /**
   * Sealed, so every command variant must be declared in this file, and the compiler can check
   * matches on ActivityCommand for missing cases.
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
   * personaAllowedRiskLevel has a default, but the fields after it do not. Callers must still pass
   * it unless they use named arguments.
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
   * maxReflectionLoops, availableInstruments and accountInfoRef are read when used rather than
   * fixed at construction. They can therefore change while one config instance stays in use.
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
      // This returns a function without calling it. When availablePromptInstruments is None,
      // promptInstruments() gives the same list as availableInstruments().
      availablePromptInstruments.getOrElse(availableInstruments)
  }

  // --- ActivityEvent variants ---

  final case class PollResult(updates: List[Json]) extends ActivityEvent
  /**
   * Carries the Throwable itself rather than a message, so whoever handles it can match on the
   * exception type.
   */
  final case class PollError(error: Throwable) extends ActivityEvent
  case object PollTick extends ActivityEvent

  /**
   * The trailing comma after attachments is allowed by the Scala compiler.
   */
  final case class UserResolved(
    chatId: Long,
    messageId: Long,
    messageText: String,
    username: String,
    firstName: Option[String],
    publicKey: String,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    externalThreadId: String,
    threadName: String,
    attachments: List[FileAttachment],
  ) extends ActivityEvent

  /**
   * Failure replies use Option[Int] for the thread, while UserResolved gives the thread as a
   * String.
   */
  final case class UserUnknown(chatId: Long, username: String, messageThreadId: Option[Int]) extends ActivityEvent
  final case class UserResolutionFailed(chatId: Long, error: String, messageThreadId: Option[Int]) extends ActivityEvent
  final case class CommandResult(chatId: Long, text: String, messageThreadId: Option[Int]) extends ActivityEvent
  /**
   * Paired with BotIdentityFailed: a lookup yields either the bot's username and id, or a reason
   * string.
   */
  final case class BotIdentityResolved(username: String, userId: Long) extends ActivityEvent
  final case class BotIdentityFailed(reason: String) extends ActivityEvent

  // --- Timer keys ---

  case object PollTimerKey

  // --- DrainTimeout ---

  case object DrainTimeout extends ActivityEvent

  // --- File references ---

  case class FileRef(label: String, private val ref: String, fullMatch: String, path: Path, isImage: Boolean)
}
