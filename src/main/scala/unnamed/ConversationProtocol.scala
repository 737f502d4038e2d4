/*
 * Defines the message protocol for an actor that manages conversations, their activities and chat
 * turns, together with the configuration record it is built from. Most commands carry a replyTo
 * reference typed to their own sealed result trait, so each request can only be answered with that
 * trait's success or failure cases. Failures carry a HeftyError for chat, resubmit, create and
 * list, and a plain String for the rest. StopActivity, InjectCue, ProcessActivity and
 * CompleteActivity have no replyTo, so their sender gets no direct answer; the first two report
 * through a notifyRef instead.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorRef
import hefty.core.common.HeftyError
import hefty.core.instrument.RiskLevel
import hefty.core.session.SessionManager

object ConversationProtocol {
  /**
   * contextTokenLimit is a function rather than an Int, so a reader gets whatever value it returns
   * at the moment of the call, not a value fixed when the config was built. The three private
   * timing fields can only be read inside this class and its companion, but they still take part
   * in equality and copy. Each Option service or flag may be absent, so code that uses one has to
   * handle None.
   */
  case class ConversationConfig(
      maxRecentActivities: Int,
      contextTokenLimit: () => Int,
      private val idleArchiveHours: Int,
      private val enrichmentTimeoutMs: Int,
      private val reasoningTimeoutMs: Int,
      knowledgeRetriever: Option[KnowledgeSearchClient],
      knowledgeFeatureFlags: Option[KnowledgeFeatureFlags],
      embeddingService: Option[EmbeddingService],
      sessionManager: Option[ActorRef[SessionManager.Command]],
      semanticCandidateLimit: Int,
      semanticMaxRecalls: Int,
      semanticMinScore: Float,
      nlpService: Option[ModelLoader],
      knowledgeStore: Option[KnowledgeSchema],
      i18nService: I18nService,
      enrichmentMaxPerType: Int,
  )

  /**
   * Because the trait is sealed, every command is declared in this file, and a match over it can
   * be checked for missing cases.
   */
  sealed trait ConversationCommand
  /**
   * userRoles and customRoleConfig have no defaults even though they follow defaulted fields, so
   * callers must give them by name or pass every argument before them. Without overrides, a chat
   * is not autonomous, runs at AccessPriority.Default and pins no knowledge ids.
   */
  final case class ProcessChat(
      sessionId: String,
      publicKey: String,
      request: ChatRequest,
      notifyRef: ActorRef[ActivityNotification],
      replyTo: ActorRef[ChatResult],
      autonomous: Boolean = false,
      userRoles: Set[Role],
      customRoleConfig: Option[CustomRoleConfig],
      personaPreamble: Option[String] = None,
      personaProviderPreference: Option[ProviderPreference] = None,
      personaAllowedRiskLevel: Option[RiskLevel] = None,
      priority: Int = AccessPriority.Default,
      pinnedKnowledgeIds: List[String] = List.empty)
      extends ConversationCommand

  /**
   * A chat answers with exactly one of these two cases through replyTo, while notifyRef is a
   * separate channel for ActivityNotification messages.
   */
  sealed trait ChatResult
  final case class ChatSuccess(response: ChatResponse) extends ChatResult
  final case class ChatFailure(error: HeftyError) extends ChatResult

  // --- Resubmit activity ---
  final case class ResubmitActivity(
      publicKey: String,
      activityId: String,
      message: String,
      notifyRef: ActorRef[ActivityNotification],
      replyTo: ActorRef[ResubmitResult])
      extends ConversationCommand

  sealed trait ResubmitResult
  final case class ResubmitSuccess(response: ChatResponse) extends ResubmitResult
  final case class ResubmitFailure(error: HeftyError) extends ResubmitResult

  // --- Conversation API ---
  final case class CreateConversation(
      sessionId: String,
      publicKey: String,
      request: ConversationCreateRequest,
      replyTo: ActorRef[CreateConversationResult])
      extends ConversationCommand

  /**
   * The only failure case here is a store failure, carrying a HeftyError rather than a String.
   */
  sealed trait CreateConversationResult
  final case class CreateConversationSuccess(response: ConversationCreateResponse) extends CreateConversationResult
  final case class CreateConversationStoreFailure(error: HeftyError) extends CreateConversationResult

  final case class GetConversation(publicKey: String, request: ConversationGetRequest, replyTo: ActorRef[GetConversationResult])
      extends ConversationCommand

  /**
   * Unlike create and list, a failed get reports a plain String message.
   */
  sealed trait GetConversationResult
  final case class GetConversationSuccess(response: ConversationGetResponse) extends GetConversationResult
  final case class GetConversationFailure(error: String) extends GetConversationResult

  final case class ListConversations(publicKey: String, request: ConversationListRequest, replyTo: ActorRef[ListConversationsResult])
      extends ConversationCommand

  sealed trait ListConversationsResult
  final case class ListConversationsSuccess(response: ConversationListResponse) extends ListConversationsResult
  final case class ListConversationsStoreFailure(error: HeftyError) extends ListConversationsResult

  final case class ArchiveConversation(publicKey: String, request: ConversationArchiveRequest, replyTo: ActorRef[ArchiveConversationResult])
      extends ConversationCommand

  sealed trait ArchiveConversationResult
  /**
   * Success is a case object, so a successful archive carries no data back.
   */
  case object ArchiveConversationSuccess extends ArchiveConversationResult
  final case class ArchiveConversationFailure(error: String) extends ArchiveConversationResult

  final case class DeleteConversation(publicKey: String, conversationId: String, replyTo: ActorRef[DeleteConversationResult])
      extends ConversationCommand

  sealed trait DeleteConversationResult
  case object DeleteConversationSuccess extends DeleteConversationResult
  final case class DeleteConversationFailure(error: String) extends DeleteConversationResult

  final case class ResumeConversation(publicKey: String, conversationId: String, replyTo: ActorRef[ResumeConversationResult])
      extends ConversationCommand

  sealed trait ResumeConversationResult
  case object ResumeConversationSuccess extends ResumeConversationResult
  final case class ResumeConversationFailure(error: String) extends ResumeConversationResult

  final case class RenameConversation(
      publicKey: String,
      conversationId: String,
      newTitle: String,
      replyTo: ActorRef[RenameConversationResult])
      extends ConversationCommand

  sealed trait RenameConversationResult
  /**
   * A successful rename returns the whole conversation as a ConversationGetResponse, not just the
   * new title.
   */
  final case class RenameConversationSuccess(response: ConversationGetResponse) extends RenameConversationResult
  final case class RenameConversationFailure(error: String) extends RenameConversationResult

  // --- Activity API ---
  final case class ListActivities(
      publicKey: String,
      conversationId: String,
      limit: Int,
      offset: Int,
      replyTo: ActorRef[ListActivitiesResult])
      extends ConversationCommand

  sealed trait ListActivitiesResult
  /**
   * Usage stats for the conversation are optional and may be None even when the activities are
   * listed.
   */
  final case class ListActivitiesSuccess(activities: List[Activity], conversationUsageStats: Option[UsageStats]) extends ListActivitiesResult
  final case class ListActivitiesFailure(error: String) extends ListActivitiesResult

  final case class GetActivity(publicKey: String, activityId: String, replyTo: ActorRef[GetActivityResult]) extends ConversationCommand

  sealed trait GetActivityResult
  final case class GetActivitySuccess(activity: Activity) extends GetActivityResult
  final case class GetActivityFailure(error: String) extends GetActivityResult

  // --- Activity processing ---
  final case class StopActivity(
      activityId: String,
      conversationId: String,
      notifyRef: ActorRef[ActivityNotification],
      requesterPublicKey: Option[String] = None)
      extends ConversationCommand
  /**
   * Unlike StopActivity, requesterPublicKey has no default here, so callers must always pass it,
   * even as None.
   */
  final case class InjectCue(
      activityId: String,
      conversationId: String,
      cue: String,
      notifyRef: ActorRef[ActivityNotification],
      requesterPublicKey: Option[String])
      extends ConversationCommand

  /**
   * All three fields are private, so outside code can build this command but cannot read its
   * fields.
   */
  final case class ProcessActivity(
      private val activity: Activity,
      private val conversation: Conversation,
      private val notifyRef: ActorRef[ActivityNotification])
      extends ConversationCommand

  /**
   * The outcome is reported as a Boolean success flag plus a response string.
   */
  final case class CompleteActivity(private val activityId: String, private val response: String, private val success: Boolean)
      extends ConversationCommand
}
