/*
 * Runs the bridge actor, which chains long polls of getUpdates, turns each addressed message into
 * a bridge key and answers through that key. Future callbacks never change actor state; they send
 * messages back to the actor, which keeps the bot identity and update offset as parameters of
 * running. A message goes from handleUpdate through attachment download and account resolution,
 * back to the actor as UserResolved, and then to the conversation. The answer returns as
 * ActivityCompleted, carrying the key as its thread id, and handleCompleted sends it. Stop or
 * reconfigure cancels polling and leaves the actor draining for a fixed time before it stops.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import io.circe.Json
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.{Behaviors, TimerScheduler}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.util.Timeout
import unnamed.BridgeManager.BridgeStoppedGracefully
import unnamed.TelegramBotClient.MessageFields

import java.nio.file.{Files, Path}
import java.time.Instant
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Telegram bridge: long-polls the Bot API for messages and answers them through a Hefty
 * conversation.
 *
 * A private chat is bound to one conversation (key `<chatId>`). In groups the bot only answers
 * messages that mention it or reply to it, and each author gets a conversation of their own (key
 * `<chatId>:<username>`, or `<chatId>:<topicId>:<username>` inside a forum topic). Authors are
 * recognised by the Telegram username linked in their Hefty account settings.
 *
 * The Bot API address is `https://api.telegram.org` unless the config sets `api-base-url`.
 */
object TelegramBridge extends Bridge with LazyLogging:

  /**
   * One value serves as the bridge type, as the channel asked of the session manager when accounts
   * are resolved, and as the channel of the chat-to-conversation bindings in the conversation
   * store.
   */
  private val channelType = "telegram"
  private val titlePrefix = "TG"
  val DefaultApiBaseUrl = "https://api.telegram.org"
  /** Bot API limit for a text message. */
  private val TelegramMessageLimit = 4096
  /** Bot API limit for files a bot may download (20 MB). */
  private val MaxAttachmentSizeBytes = 20L * 1024 * 1024
  /**
   * This delay follows only a failed getUpdates; after a successful poll the next one starts at
   * once.
   */
  private val PollRetryDelay = 5.seconds

  override def bridgeType: String = channelType

  override def displayName: String = "Telegram"

  override val configFields: List[BridgeConfigField] = List(
    BridgeConfigField(key = "enabled", label = "Enabled", fieldType = "toggle", required = true),
    BridgeConfigField(key = "bot-token", label = "Bot Token", fieldType = "password", placeholder = Some("123456:ABC-DEF..."), required = true),
  )

  /**
   * Registered with setMyCommands on start and printed by /help; a command added here also needs a
   * case in handleCommand, or it is answered as unknown.
   */
  private val BotCommands: List[(String, String)] = List(
    "start"         -> "Welcome message",
    "status"        -> "System status",
    "help"          -> "List available commands",
    "new"           -> "Start a new conversation",
    "archive"       -> "Archive current conversation",
    "conversations" -> "List recent conversations",
  )

  // Internal messages of the polling loop
  private case class UpdatesReceived(updates: List[Json]) extends ActivityEvent
  private case class PollFailed(error: Throwable) extends ActivityEvent
  /**
   * Also used as the retry timer's key, so a new retry replaces a pending one and stopping can
   * cancel it by this key.
   */
  private case object PollAgain extends ActivityEvent

  /**
   * Builds a fresh client on each call, from the token and the optional api-base-url entry of the
   * same map.
   */
  private def client(config: Map[String, String], botToken: String)(using ActorSystem[?], ExecutionContext): TelegramBotClient =
    new TelegramBotClient(botToken, config.getOrElse("api-base-url", DefaultApiBaseUrl))

  /** Tests the bot token with getMe and reports the bot's username. */
  override def testBridge(config: Map[String, String])(using system: ActorSystem[?], ec: ExecutionContext): Future[BridgeTestResult] =
    // A missing token and an empty one are treated alike and answered without any network call.
    val botToken = config.getOrElse("bot-token", "")
    if botToken.isEmpty then Future.successful(BridgeTestResult(available = false, message = "Bot token is not configured"))
    else
      // Only the username is reported; the bot id that comes with it is what the running bridge
      // uses to recognise replies to the bot.
      client(config, botToken).fetchBotIdentity().map {
        case Some((username, _)) => BridgeTestResult(available = true, message = s"Connected as @$username", botUsername = Some(username))
        case None => BridgeTestResult(available = false, message = "Could not verify bot identity — check the bot token")
      }.recover { case e: Exception => BridgeTestResult(available = false, message = s"Connection failed: ${e.getMessage}") }

  /**
   * Checks the token when the actor is set up, before any message is handled; without a token the
   * manager is told of a graceful stop and the actor ends at once.
   */
  override def createBehavior(config: Map[String, String], env: BridgeEnv): Behavior[ActivityEvent] =
    Behaviors.setup { ctx =>
      given system: ActorSystem[Nothing] = ctx.system
      given ec: ExecutionContext = ctx.executionContext

      val botToken = config.getOrElse("bot-token", "")
      if botToken.isEmpty then
        logger.debug("Telegram bridge: bot-token is not configured")
        env.managerRef.foreach(_ ! BridgeStoppedGracefully(channelType, "Bot token is not configured"))
        Behaviors.stopped
      else
        val api = client(config, botToken)
        Behaviors.withTimers { timers =>
          Behaviors.receiveMessage {
            // Webhook removal, identity lookup and command registration start together. Only the
            // webhook call's completion starts polling, and the identity reaches running later as
            // a message.
            case StartBridge =>
              logger.info("Telegram bridge starting...")
              val self = ctx.self
              // getUpdates is refused while a webhook is set, so polling starts once it is removed.
              api.deleteWebhook().onComplete { result =>
                result.failed.foreach(e => logger.warn("Telegram deleteWebhook failed: {}", e.getMessage))
                // Sent whether or not the deletion succeeded, so polling is tried even if the
                // webhook could not be removed.
                self ! PollAgain
              }
              api.fetchBotIdentity().onComplete {
                case Success(Some((username, id))) => self ! ChatEvents.BotIdentityResolved(username, id.toString)
                case Success(None) => self ! ChatEvents.BotIdentityFailed
                case Failure(e) =>
                  logger.warn("Telegram getMe failed: {}", e.getMessage)
                  self ! ChatEvents.BotIdentityFailed
              }
              // A failed command registration is only logged; the bridge runs on without the
              // command menu.
              api.setBotCommands(BotCommands).failed.foreach(e => logger.warn("Telegram setMyCommands failed: {}", e.getMessage))
              // Starts with no identity and offset 0, which asks Telegram for every update not yet
              // confirmed. Until the identity arrives, only private chats count as addressed.
              running(api, env, timers, None, None, 0L)

            // Stopping before StartBridge needs no draining, since no poll or request has been
            // started yet.
            case StopBridge | _: ReconfigureBridge =>
              Behaviors.stopped

            case _ =>
              Behaviors.same
          }
        }
    }

  /** Polling state; offset is the next update id to fetch. */
  private def running(
      api: TelegramBotClient,
      env: BridgeEnv,
      timers: TimerScheduler[ActivityEvent],
      botUsername: Option[String],
      botId: Option[Long],
      offset: Long,
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Behavior[ActivityEvent] =
    Behaviors.receive { (ctx, msg) =>
      msg match
        case ChatEvents.BotIdentityResolved(username, id) =>
          logger.info("Telegram bot identity resolved: @{} (id={})", username, id)
          // The id arrives as text; a value that is not a number leaves botId empty, so mentions
          // still work but replies to the bot are not recognised.
          running(api, env, timers, Some(username), id.toLongOption, offset)

        case ChatEvents.BotIdentityFailed =>
          logger.debug("Telegram bridge: running without bot identity — group messages will be ignored")
          Behaviors.same

        // Uses the offset of the current behaviour. Polls form one chain, since only the start,
        // this poll's result or the retry timer sends the next PollAgain.
        case PollAgain =>
          val self = ctx.self
          api.getUpdates(offset, 25).onComplete {
            case Success(updates) => self ! UpdatesReceived(updates)
            case Failure(e)       => self ! PollFailed(e)
          }
          Behaviors.same

        case UpdatesReceived(updates) =>
          // Every update is handled before the offset moves on, but their attachment and account
          // steps finish later, as separate messages.
          updates.foreach(update => handleUpdate(api, env, botUsername, botId, ctx.self, update))
          // Confirming the highest update id + 1 tells Telegram not to send those updates again.
          val next = updates.flatMap(_.hcursor.downField("update_id").as[Long].toOption).maxOption.fold(offset)(_ + 1)
          ctx.self ! PollAgain
          // Example: updates 41, 42 and 45 give next = 46; an empty batch, or one whose update_id
          // fields don't parse, keeps the old offset and fetches from it again.
          running(api, env, timers, botUsername, botId, next)

        case PollFailed(e) =>
          logger.warn("Telegram getUpdates failed, retrying in {}: {}", PollRetryDelay, e.getMessage)
          // Keyed by PollAgain, so a second failure replaces the pending timer instead of adding
          // another.
          timers.startSingleTimer(PollAgain, PollAgain, PollRetryDelay)
          Behaviors.same

        case ChatEvents.UserResolved(key, _, messageText, _, _, publicKey, userRoles, customRoleConfig, externalThreadId, threadName, attachments) =>
          handleUserResolved(api, env, key, messageText, publicKey, userRoles, customRoleConfig, externalThreadId, threadName, ctx.self, attachments)
          Behaviors.same

        // The key already names the chat and topic, so this hint goes to the group itself, not
        // privately to the unknown author.
        case ChatEvents.UserUnknown(key, _) =>
          sendText(api, key,
            "👋 Hi! I don't recognize your Telegram account.\n\n" +
            "To use me through Telegram, ask your Hefty administrator to create an account " +
            "for you, then go to Hefty → User Settings → Accounts and link your " +
            "Telegram Username.")
          Behaviors.same

        case ChatEvents.UserResolutionFailed(key, error) =>
          sendText(api, key, s"⚠️ Could not verify your identity: $error")
          Behaviors.same

        case ChatEvents.CommandResult(key, text) =>
          sendText(api, key, text)
          Behaviors.same

        // externalThreadId here is the bridge key set in resolveUser, which replyTarget turns back
        // into a chat and topic.
        case act: ActivityCompleted =>
          handleCompleted(api, env, act.externalThreadId, act.response)
          Behaviors.same

        case af: ActivityFailed =>
          sendText(api, af.externalThreadId, s"❌ Error: ${af.error}")
          Behaviors.same

        // Cancelling drops a pending retry; a poll already in flight still completes, and its
        // result lands in draining, which discards it.
        case StopBridge | _: ReconfigureBridge =>
          logger.info("Telegram bridge: stopping")
          timers.cancel(PollAgain)
          draining(timers)

        case _ =>
          Behaviors.same
    }

  /** Waits out an in-flight long poll and pending results, discarding them, then stops. */
  private def draining(timers: TimerScheduler[ActivityEvent]): Behavior[ActivityEvent] =
    // No new poll can start here, since PollAgain is ignored; the fixed 30-second timer, not a
    // count of pending work, decides when the actor stops.
    timers.startSingleTimer("drain-timeout", ChatEvents.DrainTimeout, 30.seconds)
    Behaviors.receiveMessage {
      case ChatEvents.DrainTimeout =>
        logger.info("Telegram bridge: drain complete")
        Behaviors.stopped
      case act: ActivityCompleted =>
        logger.info("Draining: discarding ActivityCompleted for thread={}", act.externalThreadId)
        Behaviors.same
      case _ =>
        Behaviors.same
    }

  // ── Incoming updates ──

  private def handleUpdate(
      api: TelegramBotClient,
      env: BridgeEnv,
      botUsername: Option[String],
      botId: Option[Long],
      self: ActorRef[ActivityEvent],
      update: Json,
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Unit =
    // Updates without a chat id are skipped here, yet running still advances the offset past them.
    MessageFields.getChatId(update) match
      case None => logger.debug("Telegram: ignoring update without a message")
      case Some(chatId) =>
        val isPrivate = MessageFields.getChatType(update).contains("private")
        val rawText = MessageFields.getText(update).orElse(MessageFields.getCaption(update)).getOrElse("")
        val mention = botUsername.map(u => s"@$u")
        // Example: in a group, 'Hey @mybot' counts when the bot is @MyBot, because the match
        // ignores case. A reply counts only once botId is known and equals the id of the
        // replied-to sender.
        val addressed = isPrivate ||
          mention.exists(m => rawText.toLowerCase.contains(m.toLowerCase)) ||
          (botId.isDefined && MessageFields.getReplyToSenderId(update) == botId)
        if !addressed then logger.debug("Telegram: ignoring group message not addressed to bot (chat={})", chatId)
        else
          // Every mention is removed, quoted so the username is matched literally. 'hi @MyBot
          // there' becomes 'hi  there', and '@MyBot /new' becomes '/new', which then runs as a
          // command.
          val text = mention.fold(rawText)(m => rawText.replaceAll(s"(?i)${java.util.regex.Pattern.quote(m)}", "")).trim
          val username = MessageFields.getSenderUsername(update)
          val firstName = MessageFields.getSenderFirstName(update)
          // Topic ids count only in forum chats; elsewhere, all messages of one author in the
          // group share one key.
          val threadId = if MessageFields.isForum(update) then MessageFields.getThreadId(update) else None
          // The key also decides where answers go; see replyTarget.
          val key =
            // Examples: private chat 123 gives '123'; author u1 in group -100 gives '-100:u1'; in
            // forum topic 7 it gives '-100:7:u1'. An author without a username gives '-100:', and
            // their ordinary messages are answered as unknown.
            if isPrivate then chatId.toString
            else threadId.fold(s"$chatId:${username.getOrElse("")}")(t => s"$chatId:$t:${username.getOrElse("")}")
          val threadName =
            // A private chat uses the first name, else the username; a group uses the topic name
            // or chat title followed by the author, as in 'Team (first name)'.
            if isPrivate then firstName.orElse(username).getOrElse("Telegram User")
            else
              val where = MessageFields.getForumTopicName(update).orElse(MessageFields.getChatTitle(update)).getOrElse("Group")
              s"$where (${firstName.orElse(username).getOrElse("Telegram User")})"
          // A caption counts as text, so a file whose caption starts with '/' runs as a command
          // and the file is not downloaded.
          if text.startsWith("/") then handleCommand(env, self, key, text, username)
          else
            // Attachments are fetched before the account is resolved, and they travel with the
            // message through resolveUser.
            downloadAttachments(api, env, update).onComplete {
              case Success(files) =>
                // A message is dropped only when it has neither text nor a downloaded file; a
                // photo alone still goes on.
                if text.isEmpty && files.isEmpty then logger.debug("Telegram: ignoring empty message (chat={})", chatId)
                else
                  username match
                    // A missing message id becomes the text 'unknown' rather than stopping the
                    // message.
                    case Some(name) => resolveUser(env, self, key, MessageFields.getMessageId(update).fold("unknown")(_.toString), text, name, firstName, threadName, files)
                    case None       => self ! ChatEvents.UserUnknown(key, firstName.getOrElse(""))
              // On failure the message is dropped with only a log entry; the sender gets no
              // answer.
              case Failure(e) =>
                logger.warn("Telegram: error downloading attachments: {}", e.getMessage)
            }

  /** Downloads the message's photo (largest size) and document, if any, into dataDir/tmp/telegram. */
  private def downloadAttachments(api: TelegramBotClient, env: BridgeEnv, update: Json)(using ec: ExecutionContext): Future[List[FileAttachment]] =
    val photo = MessageFields.getPhotoFileId(update).filter(_ => MessageFields.hasPhoto(update))
      .map(id => (id, "photo.jpg", "image/jpeg", None: Option[Long]))
    val document = MessageFields.getDocumentFileId(update).filter(_ => MessageFields.hasDocument(update)).map { id =>
      val name = MessageFields.getDocumentFileName(update).getOrElse("document")
      (id, name, MessageFields.getDocumentMimeType(update).getOrElse("application/octet-stream"), MessageFields.getDocumentFileSize(update))
    }
    // Photos carry no size, so only documents are checked. A document of exactly 20 MB still
    // passes; a larger one is skipped without telling the user.
    Future.sequence(List(photo, document).flatten.map { case (fileId, name, mimeType, size) =>
      if size.exists(_ > MaxAttachmentSizeBytes) then
        logger.debug("Telegram: skipping attachment ({} bytes exceeds limit)", size.getOrElse(0L))
        Future.successful(None)
      else
        api.getFilePath(fileId).flatMap {
          case None => Future.successful(None)
          case Some(path) =>
            api.downloadFile(path).map { bytes =>
              // Saved under a new ULID with the original extension, so files with equal names
              // don't overwrite each other: 'report.v2.pdf' keeps '.pdf', 'README' gets '.bin',
              // and photos get '.jpg'.
              val id = TokenUtils.newUlid()
              val dir = env.dataDir.resolve("tmp").resolve("telegram")
              Files.createDirectories(dir)
              val ext = name.lastIndexOf('.') match
                case -1 => ".bin"
                case i  => name.substring(i)
              val file = dir.resolve(s"$id$ext")
              Files.write(file, bytes)
              Some(FileAttachment.create(id, name, mimeType, bytes.length.toLong, Some(file.toAbsolutePath.toString)))
            }
        }.recover { case e =>
          logger.debug("Telegram: failed to download attachment: {}", e.getMessage)
          None
        }
    }).map(_.flatten)

  /** Bot commands; their answers come back to the actor as CommandResult. */
  private def handleCommand(env: BridgeEnv, self: ActorRef[ActivityEvent], key: String, text: String, username: Option[String])(using
      system: ActorSystem[Nothing],
      ec: ExecutionContext,
  ): Unit =
    // "/new@MyBot" addresses the bot explicitly; the suffix is dropped.
    val command = text.drop(1).takeWhile(c => !c.isWhitespace).takeWhile(_ != '@').toLowerCase
    // Answers return to the actor as CommandResult, so the sending happens in running rather than
    // in the future callbacks.
    def reply(answer: String): Unit = self ! ChatEvents.CommandResult(key, answer)
    // A missing username, an unknown account and a failed or timed-out ask all get the same kind
    // of refusal; onUser runs only with a resolved user id.
    def withUser(onUser: String => Unit): Unit =
      username match
        case None => reply("Could not identify your account. Set a Telegram username and link it in User Settings → Accounts.")
        case Some(name) =>
          given Timeout = 15.seconds
          env.sessionManager.ask[SessionManager.ResolveByAccountResult](replyTo =>
            SessionManager.ResolveByAccount(channelType, name, replyTo)
          ).onComplete {
            case Success(SessionManager.ResolveByAccountSuccess(userId)) => onUser(userId)
            case _ => reply("Could not identify your account. Link your Telegram Username in User Settings → Accounts.")
          }
    // The name is lowercased and arguments are ignored, so '/HELP me' is answered like '/help'.
    command match
      case "start" =>
        reply("👋 Hello! I'm your Hefty AI assistant.\n\n" +
          "Send me a message and I'll process it.\n\n" +
          "Make sure your Telegram account is linked in Hefty → User Settings → Accounts.\n\n" +
          "Type /help for available commands.")
      case "help" =>
        reply("Available commands:\n" + BotCommands.map((c, d) => s"/$c - $d").mkString("\n"))
      // Any failure or other answer from the session manager still reports online, just without
      // the agent's name.
      case "status" =>
        given Timeout = 15.seconds
        env.sessionManager.ask[SessionManager.GetAgentNameResult](replyTo => SessionManager.GetAgentName(replyTo)).onComplete {
          case Success(SessionManager.GetAgentNameSuccess(agentName)) => reply(s"🟢 ${agentName.getOrElse("Hefty")} is online and ready.")
          case _ => reply("🟢 Hefty is online.")
        }
      case "new" =>
        withUser { _ =>
          // Only the key's binding is removed; the old conversation itself is left as it is.
          env.conversationStore.deleteBridge(channelType, key)
          reply("🆕 Next message will start a new conversation.")
        }
      case "archive" =>
        withUser { _ =>
          // A failed lookup is treated like no conversation. Otherwise the conversation is
          // archived first and then unbound, so the key no longer points to it.
          env.conversationStore.findConversationByBridge(channelType, key) match
            case Success(Some(convId)) =>
              env.conversationStore.setConversationStatus(convId, ConversationStatus.Archived)
              env.conversationStore.deleteBridge(channelType, key)
              reply("📦 Conversation archived.")
            case _ => reply("No active conversation to archive.")
        }
      case "conversations" =>
        withUser { userId =>
          env.conversationStore.listConversations(userId, Some(ConversationStatus.Active), 10, 0) match
            case Success(convs) if convs.nonEmpty =>
              // Lines read like '1. Title [TELEGRAM] (3 activities)'; the bracket is left out when
              // a conversation has no source.
              val lines = convs.zipWithIndex.map { case (c, i) =>
                val src = c.source.map(s => s" [${s.channelType.toUpperCase}]").getOrElse("")
                s"${i + 1}. ${c.title}$src (${c.activityCount} activities)"
              }
              reply(s"Recent conversations:\n${lines.mkString("\n")}")
            case Success(_) => reply("No active conversations.")
            case Failure(e) => reply(s"Error listing conversations: ${e.getMessage}")
        }
      case _ =>
        reply("Unknown command. Type /help for available commands.")

  /** Resolves the sender's Hefty account and roles, then hands the message back to the actor. */
  private def resolveUser(
      env: BridgeEnv,
      self: ActorRef[ActivityEvent],
      key: String,
      messageId: String,
      text: String,
      username: String,
      firstName: Option[String],
      threadName: String,
      files: List[FileAttachment],
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Unit =
    // The same 15-second limit covers both asks. A timeout on the account ask is reported as a
    // resolution failure; on the role ask it means no roles.
    given Timeout = 15.seconds
    env.sessionManager.ask[SessionManager.ResolveByAccountResult](replyTo =>
      SessionManager.ResolveByAccount(channelType, username, replyTo)
    ).onComplete {
      case Success(SessionManager.ResolveByAccountSuccess(publicKey)) =>
        // If the role lookup fails or gives any other answer, the message still goes on, with no
        // roles and no custom role config.
        env.sessionManager.ask[SessionManager.GetUserRolesResult](replyTo =>
          SessionManager.GetUserRoles(publicKey, replyTo)
        ).onComplete {
          case Success(SessionManager.GetUserRolesSuccess(roles, customRoleConfig, _)) =>
            // The key is passed again as externalThreadId, so the activity's result comes back
            // addressed to the same chat and topic.
            self ! ChatEvents.UserResolved(key, messageId, text, username, firstName, publicKey, roles, customRoleConfig, key, threadName, files)
          case _ =>
            self ! ChatEvents.UserResolved(key, messageId, text, username, firstName, publicKey, Set.empty, None, key, threadName, files)
        }
      case Success(SessionManager.ResolveByAccountNotFound) =>
        logger.info("Telegram: user @{} not found in account settings", username)
        self ! ChatEvents.UserUnknown(key, username)
      case Success(SessionManager.ResolveByAccountFailure(error)) =>
        self ! ChatEvents.UserResolutionFailed(key, error)
      case Failure(e) =>
        self ! ChatEvents.UserResolutionFailed(key, e.getMessage)
    }

  // ── Conversation ──

  /** Finds or creates the conversation bound to the key and passes the message to it. */
  private def handleUserResolved(
      api: TelegramBotClient,
      env: BridgeEnv,
      key: String,
      messageText: String,
      publicKey: String,
      userRoles: Set[Role],
      customRoleConfig: Option[CustomRoleConfig],
      externalThreadId: String,
      threadName: String,
      self: ActorRef[ActivityEvent],
      attachments: List[FileAttachment],
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Unit =
    // Success needs no action here; a failure is logged and also shown in the chat.
    BridgeChats.submit(env, channelType, titlePrefix, messageText, publicKey, userRoles, customRoleConfig,
      externalThreadId, threadName, self, attachments) match
      case Success(_) =>
      case Failure(e) =>
        logger.error("Failed to resolve conversation for Telegram message: {}", e.getMessage)
        sendText(api, key, s"⚠️ Internal error: ${e.getMessage}")

  // ── Outgoing ──

  /** Chat and forum topic a bridge key answers to. */
  private def replyTarget(key: String): Option[(Long, Option[Long])] =
    // Splitting with -1 keeps empty trailing parts, so '-100:' still has two parts. Examples:
    // '123' gives (123, None), '-100:u1' gives (-100, None), and '-100:7:u1' gives (-100,
    // Some(7)); a chat part that is not a number gives None.
    key.split(":", -1).toList match
      case chat :: topic :: _ :: Nil => chat.toLongOption.map(c => (c, topic.toLongOption))
      case chat :: _                 => chat.toLongOption.map(c => (c, None))
      case Nil                       => None

  /**
   * A key that yields no chat sends nothing and raises no error.
   */
  private def sendText(api: TelegramBotClient, key: String, text: String)(using ec: ExecutionContext): Unit =
    replyTarget(key).foreach { (chatId, threadId) =>
      // Chunks are sent one after another so they arrive in order.
      AttachmentResolver.splitMessage(text, TelegramMessageLimit).foldLeft(Future.successful(Option.empty[Json])) { (previous, chunk) =>
        // Each chunk waits for the previous send; a failed send fails the chain, so the chunks
        // after it are not sent.
        previous.flatMap(_ => api.sendMessage(chatId, chunk, threadId = threadId))
      }
    }

  /** Sends the answer; local files it refers to go out as photos or documents. */
  private def handleCompleted(api: TelegramBotClient, env: BridgeEnv, key: String, text: String)(using ec: ExecutionContext): Unit =
    // Each pair holds the text to cut from the answer and the reference to resolve. Markdown forms
    // cut the whole markup; bare paths and local URLs cut only the match.
    val targets =
      AttachmentResolver.MarkdownImagePattern.findAllMatchIn(text).map(m => (m.matched, m.group(2))) ++
      AttachmentResolver.MarkdownLinkPattern.findAllMatchIn(text).map(m => (m.matched, m.group(2))) ++
      AttachmentResolver.BareFilePathPattern.findAllMatchIn(text).map(m => (m.group(1), m.group(1))) ++
      AttachmentResolver.BareLocalUrlPattern.findAllMatchIn(text).map(m => (m.group(1), m.group(1)))
    // References that don't resolve to a file stay in the text. A file named twice is sent once,
    // and only the text of its first match is cut.
    val files = targets.toList.flatMap((matched, target) => AttachmentResolver.resolveAttachment(target, env).map(p => (matched, p)))
      .distinctBy(_._2)
    // Example: 'See ![chart](/tmp/a.png)' followed by four newlines and 'Done' becomes 'See ' plus
    // two newlines and 'Done' when the image resolves.
    val remaining = files.foldLeft(text)((t, f) => t.replace(f._1, "")).replaceAll("\\n{3,}", "\n\n").trim
    // Only the text left after cutting is sent, and the files go out without waiting for its
    // chunks.
    if remaining.nonEmpty then sendText(api, key, remaining)
    replyTarget(key).foreach { (chatId, threadId) =>
      files.foreach { (_, path) =>
        val sent =
          // Image files go as photos and everything else as documents, each to the key's chat and
          // topic.
          if AttachmentResolver.isImageFile(path) then api.sendPhoto(chatId, path.toFile, None, threadId)
          else api.sendDocument(chatId, path.toFile, None, threadId)
        sent.foreach {
          // A send that returns None is followed by a text note carrying just the file name.
          case None => api.sendMessage(chatId, s"📎 File: ${path.getFileName}", threadId = threadId)
          case _    =>
        }
      }
    }
