package unnamed

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import java.time.Instant
import scala.util.{Success, Try}

/**
 * Handle a resolved user: find or create the conversation for the thread,
 * spawn notifier actors and pass the message to the conversation manager.
 * Shared by the Discord, Telegram and email bridges; returns the conversation the message went to.
 */
object BridgeChats:

  def submit(
      env: BridgeEnv,
      channelType: String,
      titlePrefix: String,
      messageText: String,
      publicKey: String,
      userRoles: Set[Role],
      customRoleConfig: Option[CustomRoleConfig],
      externalThreadId: String,
      threadName: String,
      self: ActorRef[ActivityEvent],
      attachments: List[FileAttachment],
  )(using system: ActorSystem[Nothing]): Try[String] =
    val conversationStore = env.conversationStore
    // A failure of the bridge lookup itself ends in a Failure, which the bridge reports to the
    // user.
    conversationStore.findConversationByBridge(channelType, externalThreadId).flatMap {
      case Some(existingConvId) =>
        conversationStore.findConversation(existingConvId) match
          case Success(Some(conv)) =>
            // Archived conversations are reactivated and reused
            if conv.status == ConversationStatus.Archived then
              conversationStore.setConversationStatus(existingConvId, ConversationStatus.Active).map(_ => existingConvId)
            else
              Success(existingConvId)
          // If the mapping points at a missing conversation, or the lookup fails, a fresh
          // conversation is created and registered.
          case _ =>
            createAndRegisterConversation(conversationStore, channelType, titlePrefix, publicKey, externalThreadId, threadName)
      case None =>
        createAndRegisterConversation(conversationStore, channelType, titlePrefix, publicKey, externalThreadId, threadName)
    }.map { conversationId =>
      val message = ChatRequest(messageText, Some(conversationId), None, attachments, None)
      // Each message gets its own pair of short-lived system actors, and System.nanoTime keeps
      // their names apart. The notifier stops on the first terminal notification and ignores
      // every other kind.
      val notifier = system.systemActorOf(
        Behaviors.receiveMessage[ActivityNotification] {
          case done: CompleteNotification =>
            self ! ActivityCompleted(externalThreadId, done.response, conversationId)
            Behaviors.stopped
          case failed: ErrorNotification =>
            // Partial output, when present, is reported in place of the error message.
            self ! ActivityFailed(externalThreadId, failed.partial.getOrElse(failed.error.message), conversationId)
            Behaviors.stopped
          case stopped: StoppedNotification =>
            self ! ActivityFailed(externalThreadId, s"Activity stopped: ${stopped.reason}", conversationId)
            Behaviors.stopped
          case _ => Behaviors.same
        },
        s"$channelType-notify-${System.nanoTime()}",
      )

      // Stops on any response and forwards only ChatFailure; success is reported through the
      // notifier.
      val replyTo = system.systemActorOf(
        Behaviors.receiveMessage[ConversationProtocol.ChatResult] {
          case failed: ConversationProtocol.ChatFailure =>
            self ! ActivityFailed(externalThreadId, failed.error.message, conversationId)
            Behaviors.stopped
          case _ => Behaviors.stopped
        },
        s"$channelType-reply-${System.nanoTime()}",
      )

      // This session id equals the bridgeId stored on the conversation.
      env.conversationManager ! ConversationProtocol.ProcessChat(
        s"bridge-$channelType-$externalThreadId",
        publicKey,
        message,
        notifier,
        replyTo,
        userRoles = userRoles,
        customRoleConfig = customRoleConfig,
      )
      conversationId
    }

  /** Create a conversation for a bridge thread and register the bridge mapping. */
  private def createAndRegisterConversation(
      conversationStore: ConversationStore,
      channelType: String,
      titlePrefix: String,
      publicKey: String,
      externalThreadId: String,
      threadName: String,
  ): Try[String] =
    val now = Instant.now()
    val title = s"$titlePrefix: $threadName"
    val conversationId = TokenUtils.newUlid()
    val source = ConversationSource(channelType, externalThreadId, Some(threadName))
    // Must equal the session id passed to ProcessChat in submit.
    val bridgeId = s"bridge-$channelType-$externalThreadId"
    val conversation = Conversation(
      conversationId,
      bridgeId,
      publicKey,
      title,
      ConversationStatus.Active,
      now,
      now,
      0,
      0,
      source = Some(source),
    )
    // The bridge is saved only after the conversation is saved. A failure in either step makes the
    // whole result a Failure.
    conversationStore.saveConversation(conversation)
      .flatMap(_ => conversationStore.saveBridge(channelType, externalThreadId, conversationId, publicKey).map(_ => conversationId))
