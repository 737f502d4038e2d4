/*
 * Runs a Discord bot as a chat bridge: text and attachments sent to the bot become messages in
 * per-chat conversations, and the agent's replies are posted back as text and file uploads. The
 * behavior from createBehavior waits idle for StartBridge, fetches the gateway URL, spawns a
 * gateway child and switches to running, which keeps bot identity and application id as parameters
 * instead of mutable fields. Asynchronous work (account lookups, downloads, command handling)
 * reports back by sending ChatEvents messages to self, so behavior changes happen only inside the
 * receive loop. StopBridge or ReconfigureBridge stops the gateway and moves to draining, which
 * discards late results until a timer stops the actor.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import io.circe.Json
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.regex.Pattern
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.TimerScheduler
import org.apache.pekko.util.Timeout
import scala.collection.mutable
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import unnamed.BridgeManager.BridgeStoppedGracefully
import unnamed.DiscordApi.JsonFields

/**
 * Discord bridge: integrates Discord with Hefty as a conversation channel.
 *
 * A gateway actor (DiscordGateway) receives events; the REST API
 * (DiscordApi) is used for sending messages and answering interactions.
 *
 * Each DM or guild channel/author pair is bound to a persistent Hefty
 * conversation. If the bound conversation no longer exists a new one is
 * created; archived conversations are reactivated.
 *
 * The behavior starts idle, resolves the gateway URL, then runs. Stopping
 * drains in-flight results before the actor stops.
 */
object DiscordChannel extends Bridge with LazyLogging:

  /**
   * Used as the bridge type, as the channel type in every conversation-store bridge lookup or
   * delete, and as the type reported in BridgeStoppedGracefully.
   */
  private val channelType = "discord"
  /**
   * Passed to BridgeChats.submit together with the thread name for the conversations this bridge
   * creates.
   */
  private val titlePrefix = "DC"
  /**
   * 25 * 1024 * 1024 = 26,214,400 bytes. An attachment whose reported size is above this is
   * skipped without downloading. An attachment that reports no size is downloaded whatever its
   * length.
   */
  private val MaxAttachmentSizeBytes = 25L * 1024 * 1024 // 25MB

  override def bridgeType: String = channelType

  override def displayName: String = "Discord"

  /**
   * Only "bot-token" is required. An empty token makes testBridge report unavailable and makes
   * createBehavior stop at once. Both methods also read an optional "api-base-url" key that has no
   * form field here.
   */
  override val configFields: List[BridgeConfigField] = List(
    BridgeConfigField(key = "enabled", label = "Enabled", fieldType = "toggle", required = true),
    BridgeConfigField(key = "bot-token", label = "Bot Token", fieldType = "password", placeholder = Some("Bot Token"), required = true),
    BridgeConfigField(key = "polling-interval-ms", label = "Heartbeat Interval Override (ms)", fieldType = "number", placeholder = Some("Heartbeat interval override"))
  )

  // Slash commands
  private val SlashCommands: List[(String, String, List[String])] = List(
    ("start", "Welcome message", List.empty),
    ("status", "System status", List.empty),
    ("help", "List available commands", List.empty),
    ("new", "Start a new conversation", List.empty),
    ("archive", "Archive current conversation", List.empty),
    ("do", "Start an initiative (autonomous goal)", List("goal")),
    ("stop", "Stop running activity", List.empty),
    ("conversations", "List recent conversations", List.empty),
  )

  /**
   * Test the bot token by fetching the bot's own user.
   * Returns a [[BridgeTestResult]] with the bot's username on success.
   */
  override def testBridge(config: Map[String, String])(using
      system: ActorSystem[?],
      ec: ExecutionContext,
  ): Future[BridgeTestResult] =
    val apiOverride: Option[DiscordApi] = None
    // A missing key and an empty value are treated the same: no network call is made.
    val botToken = config.getOrElse("bot-token", "")
    if botToken.isEmpty then
      Future.successful(BridgeTestResult(available = false, message = " Bot token is not configured"))
    else
      val api = apiOverride.getOrElse(new DiscordApi(botToken = botToken, apiBaseUrl = config.getOrElse("api-base-url", DiscordApi.DefaultApiBaseUrl)))
      // getCurrentUser yields Some((username, id)) for a valid token. Only the username goes into
      // the result; None means the token could not be verified.
      api.getCurrentUser().map {
        case Some((username, _)) =>
          BridgeTestResult(
            available = true,
            message = s"Connected as $username",
            botUsername = Some(username),
          )
        case None =>
          BridgeTestResult(
            available = false,
            message = "Could not verify bot identity — check the bot token",
          )
      }(ec).recover {
        // Only Exception subclasses are turned into a failed-test result. Any other throwable
        // leaves the returned future failed.
        case e: Exception =>
          BridgeTestResult(available = false, message = s"Connection failed: ${e.getMessage}")
      }(ec)

  /**
   * Returns the idle behavior. Nothing is contacted until StartBridge arrives, so building the
   * behavior has no network effect. It does check the token, and stops at once without one.
   */
  override def createBehavior(config: Map[String, String], env: BridgeEnv): Behavior[ActivityEvent] =
    val apiOverride: Option[DiscordApi] = None
    val SkipGateway = false
    Behaviors.setup { ctx =>
      given system: ActorSystem[Nothing] = ctx.system
      given ec: ExecutionContext = ctx.executionContext

      val botToken = config.getOrElse("bot-token", "")
      if botToken.isEmpty then
        logger.debug("Discord bridge: bot-token is not configured")
        val reason = "Bot token is not configured"
        // managerRef is optional. With no manager the bridge just stops without telling anyone.
        env.managerRef.foreach(_ ! BridgeStoppedGracefully(channelType, reason))
        Behaviors.stopped
      else
        val api = apiOverride.getOrElse(new DiscordApi(botToken = botToken, apiBaseUrl = config.getOrElse("api-base-url", DiscordApi.DefaultApiBaseUrl)))

        // The idle state handles only StartBridge, GatewayBotResolved and StopBridge. Each of the
        // first two starts asynchronous work, and the second is the only way into running.
        Behaviors.receive[ActivityEvent] { (ctx, msg) =>
          msg match
            case StartBridge =>
              logger.info("Discord bridge starting...")

              // Fetch the Gateway URL asynchronously — the actor must not block
              val self = ctx.self
              // The callback runs off the actor thread, so it only sends GatewayBotResolved to
              // self. If the fetch fails or the JSON has no "url", only a warning is logged and
              // the actor stays idle with no gateway.
              api.getGatewayBot().onComplete {
                case Success(json) =>
                  json.hcursor.downField("url").as[String] match
                    case Right(url) => self ! ChatEvents.GatewayBotResolved(url)
                    case Left(err) => logger.warn("Failed to extract gateway URL from getGatewayBot response: {}", err.message)
                case Failure(e) =>
                  logger.warn("Failed to fetch gateway URL: {}", e.getMessage)
              }
              Behaviors.same

            case ChatEvents.GatewayBotResolved(url) =>
              logger.info("Discord gateway URL resolved: {}", url)
              // Spawn or skip the gateway connection
              val gatewayRef: ActorRef[GatewayProtocol.GatewayMessage] = if SkipGateway then
                // With SkipGateway set, no child is spawned and anything sent to the gateway ref
                // goes to dead letters.
                ctx.system.deadLetters
              else
                // The child name is fixed. That is safe because this branch switches to running,
                // which never handles GatewayBotResolved again.
                val gw = ctx.spawn(DiscordGateway.start(botToken, api), "discord-gateway")
                // Wraps the gateway's DispatchEvent into this actor's own ActivityEvent protocol,
                // so gateway traffic arrives through the same receive loop as everything else.
                val adapter = ctx.messageAdapter[GatewayProtocol.DispatchEvent](e =>
                  ChatEvents.GatewayEvent(eventType = e.eventType, data = e.data))
                // Subscribe is sent before Start from the same sender, so the gateway processes
                // the subscription before it begins connecting.
                gw ! GatewayProtocol.SubscribeDispatches(adapter)
                gw ! GatewayProtocol.Start(url)
                gw

              // Fetch bot identity — without it, mention/reply filtering in guilds is disabled
              val self = ctx.self
              // Runs in parallel with the gateway connection. Until BotIdentityResolved arrives,
              // running has botUserId = None, and guild messages are filtered and stripped without
              // a known bot id.
              api.getCurrentUser().onComplete {
                case Success(Some((username, userId))) =>
                  logger.debug("Discord bridge: bot identity resolved: {} (id={})", username, userId)
                  self ! ChatEvents.BotIdentityResolved(username, userId)
                case Success(None) =>
                  logger.warn("Discord bridge: getUsersMe returned no result for bot identity")
                  self ! ChatEvents.BotIdentityFailed
                case Failure(e) =>
                  logger.warn("Discord bridge: getUsersMe failed: {}", e.getMessage)
                  self ! ChatEvents.BotIdentityFailed
              }

              // Identity and application id start unknown and are filled in by later messages.
              running(api, env, gatewayRef, None, None, None)

            case StopBridge =>
              // The in-flight getGatewayBot callback may still send GatewayBotResolved. Waiting
              // for it keeps that message from going to a stopped actor.
              logger.debug("Discord bridge stopping (was idle) — draining in-flight getGatewayBot result")

              // Drain pending getGatewayBot result to avoid dead-letter warnings
              Behaviors.withTimers { timers =>
                // The wait ends at whichever comes first: the GatewayBotResolved message or the
                // 5-second timer. If the fetch failed no message comes, so the timer is what stops
                // the actor. Any other message is ignored meanwhile.
                timers.startSingleTimer("idle-drain", ChatEvents.DrainTimeout, 5.seconds)
                Behaviors.receiveMessage {
                  case ChatEvents.GatewayBotResolved(_) => Behaviors.stopped
                  case ChatEvents.DrainTimeout           => Behaviors.stopped
                  case _                                 => Behaviors.same
                }
              }

            // Activity results or chat events arriving before the gateway is up are dropped.
            case _ =>
              Behaviors.same
        }
    }

  /**
   * Running behavior once the gateway is connected. Carries the bot identity
   * and the application id as they become known.
   */
  private def running(
      api: DiscordApi,
      env: BridgeEnv,
      ref: ActorRef[GatewayProtocol.GatewayMessage],
      botUsername: Option[String],
      botUserId: Option[String],
      applicationId: Option[String],
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Behavior[ActivityEvent] =
    // All state lives in the parameters. Each change returns a new running(...) with the updated
    // value and the others carried over.
    Behaviors.receive[ActivityEvent] { (ctx, msg) =>
      msg match
        case ChatEvents.BotIdentityResolved(username, userId) =>
          logger.info("Discord bot identity resolved: {} (id={})", username, userId)
          running(api, env, ref, Some(username), Some(userId), applicationId)

        // Leaves botUserId as None for the rest of this run; nothing retries the lookup.
        case ChatEvents.BotIdentityFailed =>
          logger.debug("Discord bridge: running without bot identity — mention/reply filtering in guilds will be disabled")
          Behaviors.same

        case ChatEvents.GatewayEvent(eventType, data) =>
          eventType match
            case GatewayConstants.EventInteractionCreate =>
              handleInteraction(api, env, ctx.self, data)
              Behaviors.same
            // Commands are registered on every READY this actor receives. An application id
            // already known takes precedence over the one in the new event. With neither, nothing
            // is registered.
            case GatewayConstants.EventReady =>
              // Extract application_id from READY and register slash commands
              val appId = data.hcursor.downField("application_id").as[String].toOption
              val knownAppId = applicationId.orElse(appId)
              knownAppId.foreach { id =>
                logger.info("Discord bridge: registering slash commands (applicationId={})", id)
                // Registration is not awaited; its outcome is only logged and does not change the
                // behavior.
                api.registerGlobalCommands(id, SlashCommands).onComplete {
                  case Success(true) =>
                    logger.info("Discord bridge: slash commands registered successfully")
                  case Success(false) =>
                    logger.warn("Discord bridge: slash command registration returned failure")
                  case Failure(e) =>
                    logger.warn("Discord bridge: slash command registration failed: {}", e.getMessage)
                }
              }
              if appId.isEmpty then
                logger.debug("Discord bridge: READY event did not contain application_id")
              running(api, env, ref, botUsername, botUserId, knownAppId)
            case GatewayConstants.EventMessageCreate =>
              // Passes the bot id known at this moment, which is still None if identity resolution
              // has not finished.
              handleMessage(api, env, botUserId, ctx.self, data)
              Behaviors.same
            case _ =>
              logger.debug("Discord bridge: ignoring unhandled gateway event type: {}", eventType)
              Behaviors.same

        case act: ActivityCompleted =>
          // externalThreadId is the bridge key built in handleMessage. toChannelId maps both the
          // DM and the guild form back to the channel to reply in.
          handleCompleted(api, env, toChannelId(act.externalThreadId), act.response)
          Behaviors.same

        case af: ActivityFailed =>
          val channel = toChannelId(af.externalThreadId)
          // Failures are shown to the user in the same channel, prefixed with the error marker.
          api.sendMessage(channel, s"❌ Error: ${af.error}")
          Behaviors.same

        case _: ReconfigureBridge =>
          // Follows the same path as StopBridge: stop the gateway child, then drain. Restarting is
          // not done here.
          ref ! GatewayProtocol.Stop
          logger.info("Discord bridge: stopping for reconfiguration")
          Behaviors.withTimers(timers => draining(timers))

        case ChatEvents.UserResolved(channelId, messageId, messageText, username, globalName, publicKey, userRoles, customRoleConfig, externalThreadId, threadName, attachments) =>
          // Reached only after resolveUser found the account. It carries the roles and the bridge
          // key, and handleUserResolved submits it to a conversation.
          handleUserResolved(api, env, channelId, messageText, publicKey, userRoles, customRoleConfig, externalThreadId, threadName, ctx.self, attachments)
          Behaviors.same

        case ChatEvents.UserUnknown(channelId, _) =>
          // Sent when the author's Discord username matches no linked account. The text tells them
          // how to link one.
          api.sendMessage(channelId,
            "👋 Hi! I don't recognize your Discord account.\n\n" +
            "To use me through Discord, ask your Hefty administrator to create an account " +
            "for you, then go to Hefty → User Settings → Accounts and link your " +
            "Discord Username."
          )
          Behaviors.same

        case ChatEvents.UserResolutionFailed(channelId, error) =>
          api.sendMessage(channelId,
            s"⚠️ Could not verify your identity: $error"
          )
          Behaviors.same

        case ChatEvents.SlashCommandResult(interactionId, interactionToken, text) =>
          // Completes the interaction that was acknowledged with type 5 in handleInteraction,
          // using the saved id and token.
          api.createInteractionResponse(interactionId, interactionToken, 4, Some(text))
          Behaviors.same

        case StopBridge =>
          // Stops the gateway first so no new dispatches arrive, then drains results of work
          // already started.
          ref ! GatewayProtocol.Stop
          logger.info("Discord bridge: stopping")
          Behaviors.withTimers(timers => draining(timers))

        case _ =>
          Behaviors.same
    }

  /**
   * Draining state — discards pending results until the drain timer fires,
   * then stops.
   */
  private def draining(timers: TimerScheduler[ActivityEvent]): Behavior[ActivityEvent] =
    // Called once per stop path, so there is only one timer. Its 30 seconds give outstanding agent
    // activities a chance to report before the actor stops.
    timers.startSingleTimer("drain-timeout", ChatEvents.DrainTimeout, 30.seconds)
    Behaviors.receiveMessage {
      case act: ActivityCompleted =>
        logger.info("Draining: discarding ActivityCompleted for thread={}, convId={} (response length={})", act.externalThreadId, act.conversationId, act.response.length)
        Behaviors.same

      case af: ActivityFailed =>
        logger.info("Draining: discarding ActivityFailed for thread={}, convId={} error={}", af.externalThreadId, af.conversationId, af.error)
        Behaviors.same

      // Dispatches still queued from the stopped gateway are dropped without logging.
      case _: ChatEvents.GatewayEvent =>
        Behaviors.same

      case ChatEvents.DrainTimeout =>
        logger.info("Discord bridge: drain complete")
        Behaviors.stopped

      // Also swallows late SlashCommandResult, UserResolved and identity messages, so no reply is
      // sent after stopping begins.
      case _ =>
        Behaviors.same
    }

  // ── Interaction (slash command) handling ──

  private inline def handleInteraction(
      api: DiscordApi,
      env: BridgeEnv,
      self: ActorRef[ActivityEvent],
      data: Json,
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Unit =
    // Each field is an Option read from the INTERACTION_CREATE payload by the JsonFields helpers.
    val interactionId = JsonFields.getId(data)
    val interactionToken = JsonFields.getToken(data)
    val commandName = JsonFields.getCommandName(data)
    val channelId = JsonFields.getInteractionChannelId(data)
    val memberId = JsonFields.getMemberId(data)
    val memberUsername = JsonFields.getMemberUsername(data)

    // An interaction missing any of these four fields is not even acknowledged. memberId may still
    // be absent here; commands that need the user then fail inside dispatchToSession.
    if interactionId.isEmpty || interactionToken.isEmpty || commandName.isEmpty || channelId.isEmpty then
      logger.warn("Discord: INTERACTION_CREATE missing required fields, ignoring")
    else
      val id = interactionId.get
      val token = interactionToken.get
      val name = commandName.get

      // Acknowledge the interaction first (type 5); the answer follows as type 4
      api.createInteractionResponse(id, token, 5, None)

      name match
        case "status" =>
          // Any failure, timeout after 15 seconds or other result type falls back to a generic
          // online reply. A success with no agent name uses the default name.
          given Timeout = 15.seconds
          env.sessionManager.ask[SessionManager.GetAgentNameResult](replyTo =>
            SessionManager.GetAgentName(replyTo)
          ).onComplete {
            case Success(SessionManager.GetAgentNameSuccess(agentName)) =>
              self ! ChatEvents.SlashCommandResult(id, token, s"🟢 ${agentName.getOrElse("Hefty")} is online and ready.")
            case _ =>
              self ! ChatEvents.SlashCommandResult(id, token,
                "🟢 Hefty is online.")
          }

        case "archive" =>
          // The resolved user id is ignored. The conversation is found by the chat key, which is
          // rebuilt exactly as in handleMessage: no guild_id gives "dm:<channel>", a guild gives
          // "<channel>:<member>". For example, channel 42 and member 7 give "42:7".
          dispatchToSession(memberId, memberUsername, env, self, id, token) { _ =>
            val conversationStore = env.conversationStore
            val chId = channelId.get
            val userKey = memberId.getOrElse("unknown")
            val bridgeKey = data.hcursor.downField("guild_id").as[String].toOption
              .fold(s"dm:$chId")(_ => s"$chId:$userKey")
            conversationStore.findConversationByBridge(channelType, bridgeKey) match
              case Success(Some(convId)) =>
                // Archiving marks the conversation and then removes the binding, so the next
                // message on this key no longer finds it.
                conversationStore.setConversationStatus(convId, ConversationStatus.Archived)
                conversationStore.deleteBridge(channelType, bridgeKey)
                self ! ChatEvents.SlashCommandResult(id, token, "📦 Conversation archived.")
              case _ =>
                self ! ChatEvents.SlashCommandResult(id, token, "No active conversation to archive.")
          }

        case "do" =>
          // Takes the string value of the option named "goal" from data.options. A missing options
          // list, no "goal" entry or a non-string value all give "", which leads to the usage
          // reply.
          val goal = data.hcursor.downField("data").downField("options").as[List[Json]]
            .getOrElse(List.empty)
            .find(_.hcursor.downField("name").as[String].toOption.contains("goal"))
            .flatMap(_.hcursor.downField("value").as[String].toOption)
            .getOrElse("")
          if goal.isEmpty then
            self ! ChatEvents.SlashCommandResult(id, token,
              "Usage: /do <goal>\n\nExample: /do Research the latest Scala 3 features and summarize them")
          else
            // The initiative manager is optional; without it the command answers that initiatives
            // are unavailable.
            env.initiativeManager match
              case Some(mgr) =>
                dispatchToSession(memberId, memberUsername, env, self, id, token) { userId =>
                  given Timeout = 15.seconds
                  // Creates one phase from the whole goal text and uses its first 80 characters as
                  // the title. The ask times out after 15 seconds, which ends in the Failure
                  // branch.
                  mgr.ask[InitiativeActor.CreateResult](replyTo =>
                    InitiativeActor.Create(
                      userId,
                      List(PhaseInput(goal)).toPhases,
                      Some(goal.take(80)),
                      None,
                      replyTo = replyTo,
                    )
                  ).onComplete {
                    case Success(InitiativeActor.CreateResult(Some(initiative), _)) =>
                      // The reply shows the first phase's goal, or the title if there is no phase,
                      // cut to 200 characters.
                      val goalText = initiative.phases.headOption.map(_.goal).getOrElse(initiative.title).take(200)
                      self ! ChatEvents.SlashCommandResult(id, token,
                        "🚀 Initiative started!\n\n" +
                        s"*Goal:* $goalText\n" +
                        s"*Status:* ${initiative.status}\n\n" +
                        "The agent will work on this autonomously. Check progress in the Hefty web interface.")
                    case Success(InitiativeActor.CreateResult(None, Some(error))) =>
                      self ! ChatEvents.SlashCommandResult(id, token, s"❌ Failed to create initiative: ${error.message}")
                    // Covers any other shape of result, such as no initiative and no error.
                    case Success(_) =>
                      self ! ChatEvents.SlashCommandResult(id, token, "❌ Failed to create initiative.")
                    case Failure(e) =>
                      self ! ChatEvents.SlashCommandResult(id, token, s"❌ Error: ${e.getMessage}")
                  }
                }
              case None =>
                self ! ChatEvents.SlashCommandResult(id, token, "⚠️ Initiative system is not available.")

        case "new" =>
          // Only removes the chat-key binding; unlike archive, the conversation's status is left
          // unchanged. The key is built as in the archive branch, so a DM and a guild
          // channel/member pair are handled separately.
          dispatchToSession(memberId, memberUsername, env, self, id, token) { _ =>
            val conversationStore = env.conversationStore
            val chId = channelId.get
            val userKey = memberId.getOrElse("unknown")
            val bridgeKey = data.hcursor.downField("guild_id").as[String].toOption
              .fold(s"dm:$chId")(_ => s"$chId:$userKey")
            conversationStore.deleteBridge(channelType, bridgeKey)
            self ! ChatEvents.SlashCommandResult(id, token, "🆕 Next message will start a new conversation.")
          }

        case "help" =>
          // Static text. Keep it in step with SlashCommands and the cases of this match.
          self ! ChatEvents.SlashCommandResult(id, token,
            "Available commands:\n" +
            "/start - Welcome message\n" +
            "/status - System status\n" +
            "/do <goal> - Start an initiative (autonomous goal)\n" +
            "/conversations - List recent conversations\n" +
            "/new - Start a new conversation\n" +
            "/archive - Archive current conversation\n" +
            "/stop - Stop running activity\n" +
            "/help - This message")

        case "stop" =>
          self ! ChatEvents.SlashCommandResult(id, token,
            "⏹ Activity stop is not yet supported via Discord. Use the web interface.")

        case "start" =>
          self ! ChatEvents.SlashCommandResult(id, token,
            "👋 Hello! I'm your Hefty AI assistant.\n\n" +
            "Send me a message and I'll process it.\n\n" +
            "Make sure your Discord account is linked in Hefty → User Settings → Accounts.\n\n" +
            "Type /help for available commands.")

        case "conversations" =>
          dispatchToSession(memberId, memberUsername, env, self, id, token) { userId =>
            // Lists at most 10 active conversations from offset 0 for the resolved user, across
            // all sources, not just Discord.
            env.conversationStore.listConversations(userId, Some(ConversationStatus.Active), 10, 0) match
              case Success(convs) if convs.nonEmpty =>
                // Numbering starts at 1. A conversation with a source gets its channel type
                // uppercased in brackets, for example "1. <title> [DISCORD] (3 activities)".
                val lines = convs.zipWithIndex.map { case (c, i) =>
                  val src = c.source.map(s => s" [${s.channelType.toUpperCase}]").getOrElse("")
                  s"${i + 1}. ${c.title}$src (${c.activityCount} activities)"
                }
                self ! ChatEvents.SlashCommandResult(id, token,
                  s"Recent conversations:\n${lines.mkString("\n")}")
              case Success(_) =>
                self ! ChatEvents.SlashCommandResult(id, token, "No active conversations.")
              case Failure(e) =>
                self ! ChatEvents.SlashCommandResult(id, token, s"Error listing conversations: ${e.getMessage}")
          }

        // Reached for any registered or stale command name with no case above.
        case _ =>
          self ! ChatEvents.SlashCommandResult(id, token,
            "Unknown command. Type /help for available commands.")

  /** Resolve the user for an interaction, then call the provided callback with the user id. */
  private def dispatchToSession(
      memberId: Option[String],
      memberUsername: Option[String],
      env: BridgeEnv,
      self: ActorRef[ActivityEvent],
      id: String,
      token: String,
  )(onUser: String => Unit)(using ec: ExecutionContext, system: ActorSystem[?]): Unit =
    // onUser runs in a future callback, not on the actor thread. That is why callers send their
    // results to self rather than returning behavior.
    memberId match
      case None =>
        self ! ChatEvents.SlashCommandResult(id, token, "Could not identify your Discord account.")
      case Some(_) =>
        given Timeout = 15.seconds
        // Accounts are matched by Discord username when the payload has one, otherwise by the
        // member id.
        val accountName = memberUsername.orElse(memberId).getOrElse("")
        env.sessionManager.ask[SessionManager.ResolveByAccountResult](replyTo =>
          SessionManager.ResolveByAccount("discord", accountName, replyTo)
        ).onComplete {
          case Success(SessionManager.ResolveByAccountSuccess(userId)) =>
            onUser(userId)
          // Not found, failure and a timeout after 15 seconds all give the same link-your-account
          // reply.
          case _ =>
            self ! ChatEvents.SlashCommandResult(id, token,
              "Could not identify your account. Link your Discord Username in User Settings → Accounts.")
        }

  // ── Message handling ──

  /**
   * Handle an incoming Discord MESSAGE_CREATE gateway event.
   *
   * Two message categories are handled differently:
   *   - DMs (no `guild_id`): always bridged. The bridge key is
   *     `dm:<channelId>`, so each DM has a stable conversation.
   *   - Guild messages: only bridged when they pass the channel filter for
   *     the bot. Bridge keys become `<channelId>:<authorId>`, one
   *     conversation per author in a channel.
   *
   * Bot messages are always ignored. In guild messages the bot mention is
   * stripped before sending to the agent (see [[AttachmentResolver.stripBotMention]]).
   */
  private inline def handleMessage(
      api: DiscordApi,
      env: BridgeEnv,
      botUserId: Option[String],
      self: ActorRef[ActivityEvent],
      data: Json,
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Unit =
    // All fields are Options. A missing message id becomes "unknown", and the other gaps are
    // handled further down.
    val channelIdOpt = JsonFields.getChannelId(data)
    val guildIdOpt = JsonFields.getGuildId(data)
    val authorIdOpt = JsonFields.getAuthorId(data)
    val authorUsernameOpt = JsonFields.getAuthorUsername(data)
    val authorGlobalNameOpt = JsonFields.getAuthorGlobalName(data)
    val contentOpt = JsonFields.getContent(data)
    val isBot = JsonFields.isAuthorBot(data)
    val attachments = JsonFields.getAttachments(data)
    val messageId = JsonFields.getMessageId(data).getOrElse("unknown")

    // Bot-authored messages, including this bot's own replies, are never bridged.
    if !isBot then
      val isDm = guildIdOpt.isEmpty

      // DMs skip the filter. Guild messages must pass matchesChannelFilter for the current
      // botUserId, which may still be None.
      if !isDm && !AttachmentResolver.matchesChannelFilter(data, botUserId) then
        logger.debug("Discord: ignoring guild message not addressed to bot (channel={})", channelIdOpt)
      else
        // Strip bot mention before sending to agent
        val strippedContent = contentOpt.map(c =>
          if !isDm then AttachmentResolver.stripBotMention(c, botUserId) else c
        ).getOrElse("")

        // Whitespace-only text with no attachments is dropped. A message with attachments but
        // empty text still goes through with empty text.
        if strippedContent.trim.isEmpty && attachments.isEmpty then
          logger.debug("Discord: ignoring empty message after stripping bot mention (channel={})", channelIdOpt)
        else
          channelIdOpt match
            case Some(channelId) =>
              // Example: DM channel 100 gives key "dm:100", and guild channel 100 with author 7
              // gives "100:7". toChannelId maps both back to "100". The thread name prefers the
              // global display name, then the username.
              val (bridgeKey, threadName) = if isDm then
                // DMs: stable conversation per DM channel
                val name = authorGlobalNameOpt.orElse(authorUsernameOpt).getOrElse("Discord User")
                (s"dm:$channelId", name)
              else
                // Guild messages: separate conversation per (channel, author) pair
                val authorId = authorIdOpt.getOrElse("unknown")
                val name = authorGlobalNameOpt.orElse(authorUsernameOpt).getOrElse("Discord User")
                (s"$channelId:$authorId", name)

              // Attachments are downloaded concurrently, and each yields Some(file) or None.
              // Download and write errors inside the mapped future become None through recover, so
              // one bad attachment does not drop the message.
              Future.sequence(attachments.map { attachment =>
                val url = JsonFields.getAttachmentUrl(attachment)
                val filename = JsonFields.getAttachmentFilename(attachment).getOrElse("attachment")
                val contentType = JsonFields.getAttachmentContentType(attachment)
                val size = JsonFields.getAttachmentSize(attachment)
                (url, size) match
                  case (Some(_), Some(bytesSize)) if bytesSize > MaxAttachmentSizeBytes =>
                    logger.debug("Discord: skipping attachment ({} bytes exceeds limit)", bytesSize)
                    Future.successful(None)
                  case (Some(link), _) =>
                    api.downloadFile(link).map { bytes =>
                      // Each file is stored under dataDir/tmp/discord with a fresh ULID as its
                      // name. The MIME type comes from the attachment's content type, or from
                      // mimeTypeFor when absent.
                      val fileId = TokenUtils.newUlid()
                      val mimeType = contentType.getOrElse(mimeTypeFor(filename))
                      val dir = env.dataDir.resolve("tmp").resolve("discord")
                      Files.createDirectories(dir)
                      // The extension is taken from the last dot: "report.final.pdf" gives ".pdf",
                      // "archive.tar.gz" gives ".gz", and "README" gives ".bin".
                      val ext = filename.lastIndexOf('.') match
                        case -1 => ".bin"
                        case i  => filename.substring(i)
                      val path = dir.resolve(s"$fileId$ext")
                      Files.write(path, bytes)
                      logger.debug("Discord: saved attachment to {} ({} bytes)", path, bytes.length)
                      // Records the original filename with the absolute path of the saved copy, so
                      // later stages can read the file from disk.
                      Some(FileAttachment.create(fileId, filename, mimeType, bytes.length, Some(path.toAbsolutePath.toString)))
                    }.recover {
                      case e =>
                        logger.debug("Discord: failed to download attachment: {}", e.getMessage)
                        None
                    }
                  case _ =>
                    logger.debug("Discord: skipping attachment with no URL")
                    Future.successful(None)
              }).onComplete {
                case Success(downloaded) =>
                  // Skipped or failed attachments are dropped here. The message continues only if
                  // it has an author id.
                  val files = downloaded.flatten
                  authorIdOpt match
                    case Some(authorId) =>
                      resolveUser(env, self, channelId, messageId, strippedContent, authorId, authorUsernameOpt, authorGlobalNameOpt, bridgeKey, threadName, files)
                    case None =>
                      logger.warn("Discord MESSAGE_CREATE missing author id, ignoring")
                case Failure(e) =>
                  logger.warn("Discord: error downloading attachments: {}", e.getMessage)
              }

            case None =>
              logger.debug("Discord MESSAGE_CREATE missing channel_id, ignoring")

  /**
   * Resolve the message author via SessionManager — only known users proceed —
   * then look up their roles and hand the message back to the bridge actor.
   */
  private inline def resolveUser(
      env: BridgeEnv,
      self: ActorRef[ActivityEvent],
      channelId: String,
      messageId: String,
      content: String,
      authorId: String,
      authorUsername: Option[String],
      authorGlobalName: Option[String],
      bridgeKey: String,
      threadName: String,
      files: List[FileAttachment],
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Unit =
    // Both asks below use this 15-second timeout. The first maps the Discord account to a public
    // key; the second fetches that user's roles.
    given Timeout = 15.seconds
    val accountName = authorUsername.getOrElse(authorId)
    // senderName is for display (global name, then username, then id), while accountName is what
    // the account lookup matches on.
    val senderName = authorGlobalName.orElse(authorUsername).getOrElse(authorId)
    logger.debug("Discord: resolving user id={} (channel={})", authorId, channelId)
    env.sessionManager.ask[SessionManager.ResolveByAccountResult](replyTo =>
      SessionManager.ResolveByAccount("discord", accountName, replyTo)
    ).onComplete {
      case Success(SessionManager.ResolveByAccountSuccess(publicKey)) =>
        // Only the first 8 characters of the public key are logged.
        logger.debug("Discord: user id={} resolved to pk={}", authorId, publicKey.take(8))
        env.sessionManager.ask[SessionManager.GetUserRolesResult](replyTo =>
          SessionManager.GetUserRoles(publicKey, replyTo)
        ).onComplete {
          // A failed or timed-out role lookup still forwards the message, with no roles and no
          // custom role config.
          case Success(SessionManager.GetUserRolesSuccess(roles, customRoleConfig, _)) =>
            self ! ChatEvents.UserResolved(channelId, messageId, content, senderName, authorGlobalName, publicKey, roles, customRoleConfig, bridgeKey, threadName, files)
          case _ =>
            self ! ChatEvents.UserResolved(channelId, messageId, content, senderName, authorGlobalName, publicKey, Set.empty, None, bridgeKey, threadName, files)
        }

      // An author with no linked account gets the instructions sent for UserUnknown, not an error.
      case Success(SessionManager.ResolveByAccountNotFound) =>
        logger.info("Discord: user {} (id={}) not found in account settings", senderName, authorId)
        self ! ChatEvents.UserUnknown(channelId, senderName)

      case Success(SessionManager.ResolveByAccountFailure(error)) =>
        logger.debug("Discord: user resolution failed for id={}: {}", authorId, error)
        self ! ChatEvents.UserResolutionFailed(channelId, error)

      // An ask timeout ends here, and its exception message is shown to the user as the failure
      // reason.
      case Failure(e) =>
        logger.debug("Discord: user resolution error for id={}: {}", authorId, e.getMessage)
        self ! ChatEvents.UserResolutionFailed(channelId, e.getMessage)
    }

  /**
   * Deliver a completed response to Discord: files referenced in the text are
   * sent as uploads, the remaining text is sent as messages.
   */
  private inline def handleCompleted(api: DiscordApi, env: BridgeEnv, channelId: String, text: String)(using ec: ExecutionContext): Unit =
    // Collects file references from five patterns. seenLinks holds the targets of markdown image
    // and link matches, so the bare path and URL patterns skip targets already inside a markdown
    // construct. Each iterator is forced by toList before the next pattern runs, which those
    // checks depend on.
    val seenLinks = mutable.Set[String]()
    val imageRefs = AttachmentResolver.MarkdownImagePattern.findAllMatchIn(text).flatMap { m =>
      seenLinks += m.group(2)
      AttachmentResolver.resolveAttachment(m.group(2), env).map(path =>
        ChatEvents.FileRef(m.group(1), m.group(2), m.matched, path, AttachmentResolver.isImageFile(path)))
    }.toList
    val linkRefs = AttachmentResolver.MarkdownLinkPattern.findAllMatchIn(text).flatMap { m =>
      val target = m.group(2)
      seenLinks += target
      // Only absolute http(s) or rooted paths are tried as files. Relative link targets stay in
      // the text, but they are still recorded in seenLinks.
      if !target.startsWith("http://") && !target.startsWith("https://") && !target.startsWith("/") then None
      else
        AttachmentResolver.resolveAttachment(target, env).map(path =>
          ChatEvents.FileRef(m.group(1), target, m.matched, path, AttachmentResolver.isImageFile(path)))
    }.toList
    val pathRefs = AttachmentResolver.BareFilePathPattern.findAllMatchIn(text).flatMap { m =>
      val target = m.group(1)
      if seenLinks.contains(target) then None
      else
        AttachmentResolver.resolveAttachment(target, env).map(path =>
          ChatEvents.FileRef(path.getFileName.toString, target, target, path, AttachmentResolver.isImageFile(path)))
    }.toList
    val fileLinkRefs = AttachmentResolver.BareLocalUrlPattern.findAllMatchIn(text).flatMap { m =>
      val target = m.group(1)
      if seenLinks.contains(target) then None
      else
        AttachmentResolver.resolveAttachment(target, env).map(path =>
          ChatEvents.FileRef(path.getFileName.toString, target, target, path, AttachmentResolver.isImageFile(path)))
    }.toList
    // Links to the public base URL, unless it points at the local machine
    val urlRefs = env.externalBaseUrl match
      case Some(baseUrl) if !baseUrl.startsWith("http://localhost") && !baseUrl.startsWith("http://127.0.0.1") =>
        val quoted = Pattern.quote(baseUrl)
        s"($quoted/\\S+)".r.findAllMatchIn(text).flatMap { m =>
          val target = m.group(1)
          if seenLinks.contains(target) then None
          else
            AttachmentResolver.resolveAttachment(target, env).map(path =>
              ChatEvents.FileRef(path.getFileName.toString, target, target, path, AttachmentResolver.isImageFile(path)))
        }.toList
      case _ =>
        List.empty

    val seenPaths = mutable.Set[Path]()
    // Deduplicates by resolved path and keeps the first reference in the order images, links, bare
    // paths, base-URL links, bare local URLs. A file shown as an image and also written as a bare
    // path is uploaded once.
    val fileRefs = (imageRefs ++ linkRefs ++ pathRefs ++ urlRefs ++ fileLinkRefs).filter(fileRef => seenPaths.add(fileRef.path))
    if fileRefs.isEmpty then
      sendText(api, channelId, text)
    else
      // Every occurrence of each matched text is removed from the message. Runs of three or more
      // newlines are then collapsed to one blank line, so removed references do not leave big
      // gaps.
      var remaining = text
      fileRefs.foreach(fileRef => remaining = remaining.replace(fileRef.fullMatch, "").trim)
      remaining = remaining.replaceAll("\\n{3,}", "\n\n").trim
      // The text and the uploads are started without waiting for each other.
      if remaining.nonEmpty then
        sendText(api, channelId, remaining)
      fileRefs.foreach { fileRef =>
        // Uploads go with an empty caption. If an upload fails, the filename is posted as text
        // instead; if that fails too, it is only logged.
        api.sendFile(channelId, "", fileRef.path.toFile).recoverWith {
          case e =>
            logger.debug("Failed to send file {} to channel {}: {}", fileRef.path.getFileName, channelId, e.getMessage)
            logger.warn("Failed to send file")
            api.sendMessage(channelId, s"📎 File: ${fileRef.path.getFileName}")
        }.recover {
          case e =>
            logger.warn("Failed to send fallback text for file {}: {}", fileRef.path.getFileName, e.getMessage)
        }
      }

  /** Send text to a channel in chunks produced by [[AttachmentResolver.splitMessage]]. */
  private def sendText(api: DiscordApi, channelId: String, text: String)(using ec: ExecutionContext): Unit =
    // Each chunk is sent on its own, and a failed chunk is logged without stopping the others.
    val chunks = AttachmentResolver.splitMessage(text, AttachmentResolver.DiscordMessageLimit)
    chunks.foreach { chunk =>
      api.sendMessage(channelId, chunk).recover {
        case e =>
          logger.warn("Failed to send Discord message to channel {}: {}", channelId, e.getMessage)
      }
    }

  /**
   * Handle a resolved user: find or create the conversation for the thread,
   * spawn notifier actors and pass the message to the conversation manager.
   */
  private inline def handleUserResolved(
      api: DiscordApi,
      env: BridgeEnv,
      channelId: String,
      messageText: String,
      publicKey: String,
      userRoles: Set[Role],
      customRoleConfig: Option[CustomRoleConfig],
      externalThreadId: String,
      threadName: String,
      self: ActorRef[ActivityEvent],
      attachments: List[FileAttachment],
  )(using system: ActorSystem[Nothing], ec: ExecutionContext): Unit =
    // submit returns a Try synchronously. Any failure is reported in the channel with its message
    // instead of being dropped.
    BridgeChats.submit(env, channelType, titlePrefix, messageText, publicKey, userRoles, customRoleConfig,
      externalThreadId, threadName, self, attachments) match
      case Success(_) =>
      case Failure(e) =>
        logger.error("Failed to resolve conversation for Discord message: {}", e.getMessage)
        api.sendMessage(channelId, s"⚠️ Internal error: ${e.getMessage}")

  /** Strip the optional "dm:" prefix from a thread ID to extract the channel ID. */
  private def toChannelId(threadId: String): String =
    // "dm:100" gives "100", "100:7" gives "100", and a key without a colon is returned unchanged.
    if threadId.startsWith("dm:") then threadId.substring(3)
    else threadId.split(":").headOption.getOrElse(threadId)

  /** Map a file extension to a MIME type. */
  private def mimeTypeFor(name: String): String =
    // The extension is lowercased, so "Photo.JPG" maps to image/jpeg. A name without a dot or with
    // an unlisted extension gets application/octet-stream.
    val ext = name.lastIndexOf('.') match
      case -1 => ""
      case i  => name.substring(i).toLowerCase
    ext match
      case ".png"  => "image/png"
      case ".jpg" | ".jpeg" => "image/jpeg"
      case ".gif" => "image/gif"
      case ".webp" => "image/webp"
      case ".pdf" => "application/pdf"
      case ".txt" => "text/plain"
      case ".md"  => "text/markdown"
      case ".json" => "application/json"
      case ".csv" => "text/csv"
      case ".html" => "text/html"
      case ".xml" => "application/xml"
      case ".zip" => "application/zip"
      case ".mp3" => "audio/mpeg"
      case ".mp4" => "video/mp4"
      case ".doc" => "application/msword"
      case ".docx" => "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
      case ".xls" => "application/vnd.ms-excel"
      case ".xlsx" => "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
      case ".ppt" => "application/vnd.ms-powerpoint"
      case ".pptx" => "application/vnd.openxmlformats-officedocument.presentationml.presentation"
      case ".rtf" => "application/rtf"
      case ".odt" => "application/vnd.oasis.opendocument.text"
      case ".ods" => "application/vnd.oasis.opendocument.spreadsheet"
      case ".odp" => "application/vnd.oasis.opendocument.presentation"
      case _ => "application/octet-stream"
