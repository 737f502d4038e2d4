package unnamed

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import java.time.Instant
import scala.util.{Success, Try}

/**
 * Hands a bridge message to its conversation, for the Telegram and email bridges: the conversation
 * the bridge thread maps to is reused (an archived one is reactivated) or created and registered,
 * and the message is submitted with two short-lived actors that report the activity's end to the
 * bridge as ActivityCompleted or ActivityFailed.
 */
object BridgeChats:

  /** Submits the message and returns the conversation it went to. */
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
    val store = env.conversationStore
    store.findConversationByBridge(channelType, externalThreadId).flatMap {
      case Some(existingConvId) =>
        store.findConversation(existingConvId) match
          case Success(Some(conv)) =>
            if conv.status == ConversationStatus.Archived then
              store.setConversationStatus(existingConvId, ConversationStatus.Active).map(_ => existingConvId)
            else Success(existingConvId)
          case _ => createAndRegister(store, channelType, titlePrefix, publicKey, externalThreadId, threadName)
      case None => createAndRegister(store, channelType, titlePrefix, publicKey, externalThreadId, threadName)
    }.map { conversationId =>
      // The notifier stops on the first terminal notification; the reply actor forwards only a
      // refused chat.
      val notifier = system.systemActorOf(
        Behaviors.receiveMessage[ActivityNotification] {
          case done: CompleteNotification =>
            self ! ActivityCompleted(externalThreadId, done.response, conversationId)
            Behaviors.stopped
          case failed: ErrorNotification =>
            self ! ActivityFailed(externalThreadId, failed.partial.getOrElse(failed.error.message), conversationId)
            Behaviors.stopped
          case stopped: StoppedNotification =>
            self ! ActivityFailed(externalThreadId, s"Activity stopped: ${stopped.reason}", conversationId)
            Behaviors.stopped
          case _ => Behaviors.same
        },
        s"$channelType-notify-${System.nanoTime()}",
      )
      val replyTo = system.systemActorOf(
        Behaviors.receiveMessage[ConversationProtocol.ChatResult] {
          case failed: ConversationProtocol.ChatFailure =>
            self ! ActivityFailed(externalThreadId, failed.error.message, conversationId)
            Behaviors.stopped
          case _ => Behaviors.stopped
        },
        s"$channelType-reply-${System.nanoTime()}",
      )
      env.conversationManager ! ConversationProtocol.ProcessChat(
        s"bridge-$channelType-$externalThreadId",
        publicKey,
        ChatRequest(messageText, Some(conversationId), None, attachments, None),
        notifier,
        replyTo,
        userRoles = userRoles,
        customRoleConfig = customRoleConfig,
      )
      conversationId
    }

  /** Creates a conversation for a bridge thread and registers the mapping. */
  private def createAndRegister(
      store: ConversationStore,
      channelType: String,
      titlePrefix: String,
      publicKey: String,
      externalThreadId: String,
      threadName: String,
  ): Try[String] =
    val now = Instant.now()
    val conversationId = TokenUtils.newUlid()
    val conversation = Conversation(
      conversationId,
      s"bridge-$channelType-$externalThreadId",
      publicKey,
      s"$titlePrefix: $threadName",
      ConversationStatus.Active,
      now,
      now,
      0,
      0,
      source = Some(ConversationSource(channelType, externalThreadId, Some(threadName))),
    )
    store.saveConversation(conversation)
      .flatMap(_ => store.saveBridge(channelType, externalThreadId, conversationId, publicKey).map(_ => conversationId))
