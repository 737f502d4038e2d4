/*
 * Runs a Discord gateway WebSocket client as a typed actor that moves through four behaviors:
 * disconnected until a Start arrives, connecting until HELLO, authenticated while heartbeating and
 * dispatching, and reconnecting after any close, failure, zombie heartbeat, opcode 7 or
 * INVALID_SESSION. Reconnecting waits out a timer, then sends Start to itself and returns to
 * disconnected, which closes the loop. All session data travels in an immutable GatewayState that
 * each transition copies into the next behavior. Outbound frames go through one pre-materialized
 * queue per connection, which is completed on graceful exits and failed on abrupt ones.
 * Subscribers get a DispatchEvent for READY, MESSAGE_CREATE and INTERACTION_CREATE.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorSystem, Behavior}
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.http.scaladsl.model.ws.{Message, PeerClosedConnectionException, TextMessage, WebSocketRequest}
import org.apache.pekko.stream.OverflowStrategy
import org.apache.pekko.stream.scaladsl.{Keep, Sink, Source, SourceQueueWithComplete}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.{DurationInt, DurationLong}
import scala.util.{Failure, Random, Success}

import GatewayProtocol.*

/**
 * Discord Gateway WebSocket client as a Pekko Typed actor.
 *
 * The connection lifecycle is a state machine of behaviors: disconnected,
 * connecting, authenticated and reconnecting.
 *
 * All WebSocket callbacks bridge back into the actor via ctx.self so all state
 * mutation stays on the actor thread.
 */
object DiscordGateway extends LazyLogging {

  // Intent bits 9 through 13 (= 15872)
  private val GatewayIntents = (1 << 9) | (1 << 10) | (1 << 11) | (1 << 12) | (1 << 13)

  /**
   * Reconnect delay is 1000 * 2^attempt ms plus 0 to 1000 ms of jitter, capped at 60000. Attempt 0
   * gives 1000 to 2000 ms, and attempt 6 gives at least 64000 ms, so it is capped at 60000.
   */
  private val InitialReconnectDelayMs   = 1000L
  private val MaxReconnectDelayMs       = 60000L
  private val RandomJitterMaxMs         = 1000L
  /**
   * With OverflowStrategy.fail, offering a 17th frame before the WebSocket flow pulls any of them
   * fails the queue instead of dropping frames.
   */
  private val OutboundBufferSize        = 16

  // Dispatch events forwarded to subscribers.
  private val InterestedEventTypes = Set(
    GatewayConstants.EventReady,
    GatewayConstants.EventMessageCreate,
    GatewayConstants.EventInteractionCreate
  )

  // Values recorded as lastDisconnectTrigger
  private val TriggerZombie            = "zombie"
  /**
   * These strings appear only in logs. A READY or RESUMED dispatch clears them, so the
   * INVALID_SESSION log shows what caused the reconnect that came before it.
   */
  private val TriggerOpcode7           = "opcode-7"
  private val TriggerConnectionFailed  = "connection-failed"
  private val TriggerAfterResume       = "after-RESUME"
  /**
   * A close code of 4000 yields the trigger "server-close:4000".
   */
  private def serverCloseReason(code: Int): String = s"server-close:$code"

  /**
   * Holds the READY fields that are needed; session id and resume URL are later copied into
   * GatewayState for RESUME.
   */
  private final case class ReadyInfo(
    sessionId: Option[String],
    resumeUrl: Option[String],
    username: Option[String]
  )

  /**
   * One key for every heartbeat timer, so starting a new single timer replaces any pending tick
   * rather than stacking ticks.
   */
  private case object HeartbeatTimerKey

  // Failure used to abort the outbound queue on abrupt teardown
  private final class OutboundAborted extends RuntimeException

  /**
   * Entry point: returns a behavior that starts disconnected with an empty GatewayState. The given
   * system materializes the WebSocket streams, and the ExecutionContext runs the Future callbacks
   * that send messages back to the actor.
   */
  def start(token: String, api: DiscordApi)(using
    system: ActorSystem[?],
    ec: ExecutionContext
  ): Behavior[GatewayMessage] =
    Behaviors.setup { _ =>
      logger.debug("DiscordGateway actor created")
      disconnectedBehavior(token, api, GatewayState())
    }

  // Disconnected: waiting for Connect.
  private def disconnectedBehavior(token: String, api: DiscordApi, state: GatewayState)(using
    system: ActorSystem[?],
    ec: ExecutionContext
  ): Behavior[GatewayMessage] =
    // Only Start opens a socket. ReconnectTick re-enters backoff, and every other message except
    // Stop and SubscribeDispatches is dropped.
    Behaviors.receive { (ctx, message) =>
      message match {
        case Start(gatewayUrl, session) =>
          logger.debug("Connecting to Discord gateway at {}", gatewayUrl)
          val (outbound, outboundSource) =
            // The queue is pre-materialized so this behavior holds the offer/complete/fail handle
            // before the socket exists. The same source is then wired into the WebSocket flow
            // below.
            Source.queue[Message](OutboundBufferSize, OverflowStrategy.fail).preMaterialize()
          // Runs on stream threads, so it never touches state. Strict text is forwarded at once,
          // streamed text is first concatenated into one string, and binary frames are only
          // logged.
          val inbound = Sink.foreach[Message] {
            case TextMessage.Strict(text) =>
              ctx.self ! WsTextReceived(text)
            case TextMessage.Streamed(textStream) =>
              // Fragments are joined in arrival order. If collecting them fails, that payload is
              // lost and only a warning is left.
              textStream.runFold("")(_ + _).onComplete {
                case Success(text) =>
                  ctx.self ! WsTextReceived(text)
                case Failure(ex) =>
                  logger.warn("Failed to collect streamed text message: {}", ex.getMessage)
              }
            case other =>
              logger.debug("Received non-text WebSocket message: {}", other.getClass.getSimpleName)
          }
          // A URL that already has a query string, such as a resume URL or the one from
          // getGatewayBot, is used unchanged. A bare URL gets v=ApiVersion and encoding=json
          // appended.
          val url =
            if (gatewayUrl.contains("?")) gatewayUrl
            else s"$gatewayUrl?v=${GatewayConstants.ApiVersion}&encoding=json"
          // Sends the token as "Bot <token>" in the upgrade request.
          val request = WebSocketRequest(Uri(url), List(RawHeader("Authorization", s"Bot $token")))
          // Keep.right keeps the upgrade-response Future from the client flow, and Keep.both pairs
          // it with the sink's completion Future.
          val (upgradeResponse, closed) = outboundSource
            .viaMat(Http(system.classicSystem).webSocketClientFlow(request))(Keep.right)
            .toMat(inbound)(Keep.both)
            .run()
          // Completion of the inbound stream is reported to the actor as a connection failure.
          closed.onComplete {
            // A clean end of the inbound stream still counts as a failure, so the actor moves to
            // reconnecting instead of sitting on a dead socket.
            case Success(_) =>
              logger.debug("Inbound WebSocket stream completed")
              ctx.self ! WsConnectionFailed(new RuntimeException("Inbound WebSocket stream completed"))
            // A peer close carries a close code, which WsClosed turns into a "server-close:<code>"
            // trigger.
            case Failure(ex: PeerClosedConnectionException) =>
              logger.debug("Inbound WebSocket closed by peer: {} {}", ex.closeCode, ex.closeReason)
              ctx.self ! WsClosed(ex.closeCode, ex.closeReason)
            case Failure(ex) =>
              logger.debug("Inbound WebSocket stream failed: {}", ex.getMessage)
              ctx.self ! WsConnectionFailed(ex)
          }
          // Both this Future and the closed Future can report on one socket, so the actor may get
          // two failure messages. Whichever arrives after the switch to reconnecting falls into
          // that behavior's catch-all.
          upgradeResponse.onComplete {
            case Success(upgrade) =>
              // A non-2xx upgrade status is treated like a transport failure.
              if (upgrade.response.status.isSuccess) {
                logger.debug("WebSocket upgrade successful: {}", upgrade.response.status)
                ctx.self ! WsConnected
              } else {
                val status = upgrade.response.status
                logger.warn("WebSocket upgrade failed with status: {}", status)
                ctx.self ! WsConnectionFailed(new RuntimeException(s"WebSocket upgrade failed: HTTP $status"))
              }
            case Failure(ex) =>
              logger.debug("WebSocket connection failed: {}", ex.getMessage)
              ctx.self ! WsConnectionFailed(ex)
          }
          // The switch happens at once, before the upgrade finishes; WsConnected or a failure
          // arrives later in connecting.
          connectingBehavior(token, api, state, session, outbound)

        // Sent by the reconnecting behavior after a failed getGatewayBot call; it restarts backoff
        // at attempt 0.
        case ReconnectTick =>
          reconnectingBehavior(token, api, state, 0)

        case Stop =>
          logger.debug("DiscordGateway stopped while disconnected")
          Behaviors.stopped

        case SubscribeDispatches(subscriber) =>
          // Subscribers are appended without a duplicate check, so registering the same ref twice
          // delivers each event twice.
          val newState = state.copy(subscribers = state.subscribers :+ subscriber)
          logger.debug("Subscriber registered in disconnected state (will receive events after connect)")
          disconnectedBehavior(token, api, newState)

        case _ =>
          Behaviors.same
      }
    }

  // Connecting: socket open, waiting for HELLO before RESUME or IDENTIFY.
  private def connectingBehavior(
    token: String,
    api: DiscordApi,
    state: GatewayState,
    session: Option[Session],
    outbound: SourceQueueWithComplete[Message]
  )(using system: ActorSystem[?], ec: ExecutionContext): Behavior[GatewayMessage] =
    // No heartbeat timers run here. Only HELLO moves forward; closes and failures go straight to
    // reconnecting.
    Behaviors.receive { (ctx, message) =>
      message match {
        case WsConnected =>
          logger.debug("WebSocket connection established, awaiting HELLO")
          Behaviors.same

        case WsTextReceived(text) =>
          GatewayPayloads.parse(text) match {
            // Other opcodes before HELLO are logged and ignored.
            case Some(json) if GatewayPayloads.opcode(json).contains(GatewayConstants.Hello) =>
              GatewayPayloads.heartbeatInterval(json) match {
                case Some(intervalMs) =>
                  logger.debug("Received HELLO: heartbeat_interval={}ms", intervalMs)
                  // heartbeatAcked starts true so the first HeartbeatTick sends a heartbeat
                  // instead of declaring the connection a zombie.
                  val helloState = state.copy(
                    heartbeatIntervalMs = Some(intervalMs),
                    heartbeatAcked = true,
                    lastHeartbeatAckAt = None
                  )
                  // A Session means this connection came from a resumable reconnect. Without one,
                  // the bot IDENTIFYs fresh.
                  session match {
                    case Some(resume) =>
                      outbound.offer(TextMessage(GatewayPayloads.resumePayload(token, resume.sessionId, resume.sequence)))
                      logger.debug(
                        "RESUME payload sent for session hash={}, seq={}",
                        Integer.toHexString(resume.sessionId.hashCode),
                        resume.sequence
                      )
                      // The resumed sequence is adopted now, so heartbeats carry it before any new
                      // dispatch arrives. The after-RESUME trigger stays until RESUMED or READY
                      // clears it.
                      val resumedState = helloState.copy(
                        sequence = Some(resume.sequence),
                        lastDisconnectTrigger = Some(TriggerAfterResume)
                      )
                      authenticatedBehavior(token, api, ctx, resumedState, outbound, true)
                    case None =>
                      // A fresh IDENTIFY has no prior disconnect to report.
                      val identifyState = helloState.copy(lastDisconnectTrigger = None)
                      outbound.offer(TextMessage(GatewayPayloads.identifyPayload(token, GatewayIntents)))
                      logger.debug("IDENTIFY payload sent with intents={}", GatewayIntents)
                      // The REST lookup runs in parallel with the gateway handshake. Its result
                      // reaches the actor only as IdentifyResult, which the authenticated behavior
                      // stores, so Some((name, id)) ends up as applicationId = Some(id).
                      api.getCurrentUser().onComplete {
                        case Success(Some((username, userId))) =>
                          logger.debug("Bot identity resolved: {} (id={})", username, userId)
                          ctx.self ! IdentifyResult(Some(userId))
                        case Success(None) =>
                          logger.warn("getUsersMe returned no result for bot identity")
                          ctx.self ! IdentifyResult(None)
                        case Failure(ex) =>
                          logger.warn("getUsersMe failed: {}", ex.getMessage)
                          ctx.self ! IdentifyResult(None)
                      }
                      // true means this entry schedules the jittered first heartbeat. Every later
                      // re-entry passes false.
                      authenticatedBehavior(token, api, ctx, identifyState, outbound, true)
                  }
                // Without an interval the actor stays in connecting and waits for another HELLO.
                case None =>
                  logger.warn("HELLO payload missing heartbeat_interval")
                  Behaviors.same
              }
            case Some(json) =>
              GatewayPayloads.opcode(json) match {
                case Some(opcode) =>
                  logger.warn("Unexpected opcode {} before IDENTIFY", opcode)
                  Behaviors.same
                case None =>
                  logger.warn("Received gateway message without opcode before IDENTIFY")
                  Behaviors.same
              }
            // Unparseable text is dropped without a log.
            case None =>
              Behaviors.same
          }

        case WsConnectionFailed(cause) =>
          val now = System.currentTimeMillis()
          logger.debug(
            "WebSocket connection failed: {} (seq={}, sessionAgeMs={}, sinceLastAckMs={})",
            cause.getMessage,
            describe(state.sequence),
            describeAge(state.sessionEstablishedAt, now),
            describeAge(state.lastHeartbeatAckAt, now)
          )
          // Connecting has no timers to cancel, so only the queue is torn down.
          abortOutbound(outbound, "ws-connection-failed")
          reconnectingBehavior(token, api, state.copy(lastDisconnectTrigger = Some(TriggerConnectionFailed)), 0)

        case WsClosed(code, reason) =>
          val now = System.currentTimeMillis()
          logger.warn(
            "WebSocket closed during connecting (code={}, reason={}, seq={}, sessionAgeMs={}, sinceLastAckMs={})",
            code,
            reason,
            describe(state.sequence),
            describeAge(state.sessionEstablishedAt, now),
            describeAge(state.lastHeartbeatAckAt, now)
          )
          abortOutbound(outbound, "ws-closed")
          // Each connection gets its own queue, so failing this one does not affect the queue the
          // next Start creates.
          reconnectingBehavior(token, api, state.copy(lastDisconnectTrigger = Some(serverCloseReason(code))), 0)

        case Stop =>
          logger.debug("DiscordGateway stopping during connecting")
          // Stop closes the queue gracefully rather than aborting it.
          completeOutbound(outbound, "stop")
          Behaviors.stopped

        // This catch-all also drops SubscribeDispatches, so a subscriber registering during
        // connecting is not kept.
        case _ =>
          Behaviors.same
      }
    }

  // Authenticated: heartbeating and forwarding dispatch events.
  private def authenticatedBehavior(
    token: String,
    api: DiscordApi,
    ctx: ActorContext[GatewayMessage],
    state: GatewayState,
    outbound: SourceQueueWithComplete[Message],
    scheduleInitialHeartbeat: Boolean
  )(using system: ActorSystem[?], ec: ExecutionContext): Behavior[GatewayMessage] =
    // Each transition returns a fresh withTimers behavior, and all of them reuse
    // HeartbeatTimerKey.
    Behaviors.withTimers { timers =>
      if (scheduleInitialHeartbeat) {
        state.heartbeatIntervalMs.foreach { intervalMs =>
          if (intervalMs > 0L) {
            // First heartbeat goes out after a random fraction of the interval
            val jitterMs = Random.nextInt(intervalMs.toInt)
            logger.debug("Scheduling initial heartbeat with jitter {}ms", jitterMs)
            timers.startSingleTimer(HeartbeatTimerKey, HeartbeatTick, jitterMs.millis)
          }
        }
      }

      Behaviors.receive { (_, message) =>
        message match {
          case HeartbeatTick =>
            // Each sent heartbeat sets heartbeatAcked to false. If no ACK has reset it by the next
            // tick, the socket is treated as dead.
            if (!state.heartbeatAcked) {
              val now = System.currentTimeMillis()
              logger.warn(
                "Zombie connection detected: no heartbeat ACK received, reconnecting (seq={}, sessionAgeMs={}, sinceLastAckMs={})",
                describe(state.sequence),
                describeAge(state.sessionEstablishedAt, now),
                describeAge(state.lastHeartbeatAckAt, now)
              )
              timers.cancel(HeartbeatTimerKey)
              abortOutbound(outbound, "zombie-reconnect")
              reconnectingBehavior(token, api, state.copy(lastDisconnectTrigger = Some(TriggerZombie)), 0)
            } else {
              sendHeartbeat(outbound, state)
              // The flag is cleared after sending, so an ACK for this heartbeat must come before
              // the next tick, one interval later.
              val newState = state.copy(heartbeatAcked = false)
              state.heartbeatIntervalMs.foreach { intervalMs =>
                timers.startSingleTimer(HeartbeatTimerKey, HeartbeatTick, intervalMs.millis)
              }
              authenticatedBehavior(token, api, ctx, newState, outbound, false)
            }

          case WsTextReceived(text) =>
            GatewayPayloads.parse(text) match {
              // Each dispatch advances the stored sequence. When the payload has no sequence, the
              // previous value is kept.
              case Some(json) if GatewayPayloads.opcode(json).contains(GatewayConstants.Dispatch) =>
                val eventType = GatewayPayloads.eventType(json)
                val eventSequence = GatewayPayloads.sequence(json)
                eventType match {
                  case Some(GatewayConstants.EventReady) =>
                    val ready = ReadyInfo(
                      GatewayPayloads.sessionId(json),
                      GatewayPayloads.resumeUrl(json),
                      GatewayPayloads.username(json)
                    )
                    val newSequence = eventSequence.orElse(state.sequence)
                    // READY replaces the session id and resume URL, clears the disconnect trigger
                    // and stamps the session start used for the age values in logs.
                    val readyState = state.copy(
                      sessionId = ready.sessionId,
                      sequence = newSequence,
                      resumeUrl = ready.resumeUrl,
                      lastDisconnectTrigger = None,
                      sessionEstablishedAt = Some(System.currentTimeMillis())
                    )
                    logger.debug(
                      "Discord gateway ready: user={}, session hash={}",
                      ready.username.getOrElse("unknown"),
                      readyState.sessionId.map(id => Integer.toHexString(id.hashCode)).getOrElse("?")
                    )
                    val data = GatewayPayloads.data(json).getOrElse(Json.obj())
                    // Subscribers get sequence 0 if no sequence has been seen yet, and an empty
                    // object if there is no data.
                    broadcast(readyState, GatewayConstants.EventReady, newSequence.getOrElse(0), data)
                    authenticatedBehavior(token, api, ctx, readyState, outbound, false)

                  case Some(eventName) if InterestedEventTypes.contains(eventName) =>
                    val newSequence = eventSequence.orElse(state.sequence)
                    val newState = state.copy(sequence = newSequence)
                    val data = GatewayPayloads.data(json).getOrElse(Json.obj())
                    broadcast(newState, eventName, newSequence.getOrElse(0), data)
                    authenticatedBehavior(token, api, ctx, newState, outbound, false)

                  // Events not in InterestedEventTypes are not broadcast but still advance the
                  // sequence. Only RESUMED also clears the trigger.
                  case Some(eventName) =>
                    val newSequence = eventSequence.orElse(state.sequence)
                    val newState =
                      if (eventName == GatewayConstants.EventResumed)
                        state.copy(sequence = newSequence, lastDisconnectTrigger = None)
                      else
                        state.copy(sequence = newSequence)
                    logger.debug("Ignoring non-interesting dispatch event: {}", eventName)
                    authenticatedBehavior(token, api, ctx, newState, outbound, false)

                  // The sequence is not advanced for a dispatch without a type.
                  case None =>
                    logger.warn("DISPATCH received without event type")
                    Behaviors.same
                }

              // A resumable reply keeps the session fields, so the next ReconnectTick RESUMEs if
              // all three are set. A non-resumable reply clears them, which forces a fresh
              // getGatewayBot and IDENTIFY.
              case Some(json) if GatewayPayloads.opcode(json).contains(GatewayConstants.InvalidSession) =>
                val resumable = GatewayPayloads.isResumable(json)
                val now = System.currentTimeMillis()
                logger.warn(
                  "INVALID_SESSION received (resumable={}, trigger={}, seq={}, sessionAgeMs={}, sinceLastAckMs={})",
                  resumable,
                  describe(state.lastDisconnectTrigger),
                  describe(state.sequence),
                  describeAge(state.sessionEstablishedAt, now),
                  describeAge(state.lastHeartbeatAckAt, now)
                )
                // The heartbeat timer is cancelled before leaving, so no stale HeartbeatTick lands
                // in a behavior that would misread it.
                timers.cancel(HeartbeatTimerKey)
                if (resumable) {
                  abortOutbound(outbound, "invalid-session-resumable")
                  reconnectingBehavior(token, api, state, 0)
                } else {
                  // The non-resumable case closes the queue gracefully; the resumable case aborts
                  // it.
                  completeOutbound(outbound, "invalid-session-non-resumable")
                  reconnectingBehavior(
                    token,
                    api,
                    state.copy(sessionId = None, sequence = None, resumeUrl = None),
                    0
                  )
                }

              // The ACK time is only used for the sinceLastAckMs values in logs.
              case Some(json) if GatewayPayloads.opcode(json).contains(GatewayConstants.HeartbeatAck) =>
                logger.debug("Heartbeat ACK received")
                val newState = state.copy(
                  heartbeatAcked = true,
                  lastHeartbeatAckAt = Some(System.currentTimeMillis())
                )
                authenticatedBehavior(token, api, ctx, newState, outbound, false)

              // A server heartbeat request is answered at once and restarts the interval.
              // heartbeatAcked is left unchanged.
              case Some(json) if GatewayPayloads.opcode(json).contains(GatewayConstants.Heartbeat) =>
                sendHeartbeat(outbound, state)
                state.heartbeatIntervalMs.foreach { intervalMs =>
                  timers.startSingleTimer(HeartbeatTimerKey, HeartbeatTick, intervalMs.millis)
                }
                Behaviors.same

              // Opcode 7 keeps the session fields, so the reconnect attempts a RESUME.
              case Some(json) if GatewayPayloads.opcode(json).contains(GatewayConstants.Reconnect) =>
                val now = System.currentTimeMillis()
                logger.debug(
                  "Server requested reconnect (opcode 7, seq={}, sessionAgeMs={}, sinceLastAckMs={})",
                  describe(state.sequence),
                  describeAge(state.sessionEstablishedAt, now),
                  describeAge(state.lastHeartbeatAckAt, now)
                )
                timers.cancel(HeartbeatTimerKey)
                abortOutbound(outbound, "opcode-7-reconnect")
                reconnectingBehavior(token, api, state.copy(lastDisconnectTrigger = Some(TriggerOpcode7)), 0)

              // Other known opcodes are logged at debug level and otherwise ignored.
              case Some(json) =>
                GatewayPayloads.opcode(json) match {
                  case Some(opcode) =>
                    logger.debug("Received unhandled opcode: {}", opcode)
                    Behaviors.same
                  case None =>
                    logger.warn("Received gateway message without opcode")
                    Behaviors.same
                }

              case None =>
                Behaviors.same
            }

          // Can arrive at any point after IDENTIFY. If the actor has already left this behavior,
          // the catch-alls in the other behaviors drop it.
          case IdentifyResult(applicationId) =>
            val newState = state.copy(applicationId = applicationId)
            logger.debug("Bot application ID: {}", applicationId.getOrElse("unknown"))
            authenticatedBehavior(token, api, ctx, newState, outbound, false)

          case WsClosed(code, reason) =>
            val now = System.currentTimeMillis()
            logger.warn(
              "WebSocket closed (code={}, reason={}, seq={}, sessionAgeMs={}, sinceLastAckMs={})",
              code,
              reason,
              describe(state.sequence),
              describeAge(state.sessionEstablishedAt, now),
              describeAge(state.lastHeartbeatAckAt, now)
            )
            // The timer is cancelled first, so no HeartbeatTick fires after teardown.
            timers.cancel(HeartbeatTimerKey)
            abortOutbound(outbound, "ws-closed")
            reconnectingBehavior(token, api, state.copy(lastDisconnectTrigger = Some(serverCloseReason(code))), 0)

          case WsConnectionFailed(cause) =>
            val now = System.currentTimeMillis()
            logger.debug(
              "WebSocket connection failed: {} (seq={}, sessionAgeMs={}, sinceLastAckMs={})",
              cause.getMessage,
              describe(state.sequence),
              describeAge(state.sessionEstablishedAt, now),
              describeAge(state.lastHeartbeatAckAt, now)
            )
            // Same teardown order as a server close; only the trigger differs.
            timers.cancel(HeartbeatTimerKey)
            abortOutbound(outbound, "ws-connection-failed")
            reconnectingBehavior(token, api, state.copy(lastDisconnectTrigger = Some(TriggerConnectionFailed)), 0)

          case Stop =>
            logger.debug("DiscordGateway stopping (authenticated)")
            // The timer is cancelled and the queue completed before stopping, so no tick or frame
            // outlives the actor.
            timers.cancel(HeartbeatTimerKey)
            completeOutbound(outbound, "stop")
            Behaviors.stopped

          case SubscribeDispatches(subscriber) =>
            val newState = state.copy(subscribers = state.subscribers :+ subscriber)
            logger.debug("Dispatch subscriber registered (total: {})", newState.subscribers.size)
            // Registration order decides the order of delivery in broadcast.
            authenticatedBehavior(token, api, ctx, newState, outbound, false)

          // SubscribeDispatch is accepted and ignored; no subscription is recorded.
          case SubscribeDispatch(_, _) =>
            Behaviors.same

          case _ =>
            Behaviors.same
        }
      }
    }

  // Reconnecting: waits out an exponential backoff with jitter, then reconnects.
  private def reconnectingBehavior(token: String, api: DiscordApi, state: GatewayState, attempt: Int)(using
    system: ActorSystem[?],
    ec: ExecutionContext
  ): Behavior[GatewayMessage] = {
    // attempt 2 gives a base of 4000 ms. The double is truncated by toLong.
    val baseDelayMs = (InitialReconnectDelayMs * math.pow(2.0, attempt)).toLong
    // nextLong with a bound of 1001 yields 0 to 1000 ms inclusive.
    val jitterMs = Random.nextLong(RandomJitterMaxMs + 1L)
    // The cap applies after jitter, so delays near the cap lose their randomness at 60000.
    val delayMs = (baseDelayMs + jitterMs).min(MaxReconnectDelayMs)
    val delay = delayMs.millis
    logger.debug("Reconnecting in {} (attempt: {})", delay, attempt)
    Behaviors.withTimers { timers =>
      // The message itself is the timer key; Stop cancels it by that key.
      timers.startSingleTimer(ReconnectTick, ReconnectTick, delay)
      Behaviors.receive { (ctx, message) =>
        message match {
          case ReconnectTick =>
            // RESUME needs all three fields. If any is missing, the bot falls back to a fresh
            // IDENTIFY.
            if (state.sessionId.isDefined && state.sequence.isDefined && state.resumeUrl.isDefined) {
              val resume = Session(state.sessionId.get, state.sequence.get, state.resumeUrl.get)
              logger.debug(
                "Attempting RESUME for session hash={}, seq={}",
                Integer.toHexString(resume.sessionId.hashCode),
                resume.sequence
              )
              // Start is sent before the behavior changes, and it is processed by the disconnected
              // behavior returned just below, which opens the resume URL.
              ctx.self ! Start(state.resumeUrl.get, Some(resume))
              disconnectedBehavior(token, api, state)
            } else {
              logger.debug("No valid session data, fetching fresh gateway URL for IDENTIFY")
              // The callback runs off the actor thread and only sends messages. By then the actor
              // is already in disconnected, which handles both Start and ReconnectTick.
              api.getGatewayBot().onComplete {
                case Success(json) =>
                  json.hcursor.downField("url").as[String].toOption match {
                    case Some(url) =>
                      ctx.self ! Start(url)
                    case None =>
                      // No Connect is sent here, and nothing in this object retries.
                      // The actor stays disconnected until a Connect arrives.
                      logger.error("Failed to extract gateway URL from getGatewayBot response")
                  }
                case Failure(ex) =>
                  logger.error("getGatewayBot() failed during reconnect: {}", ex.getMessage)
                  // Disconnected turns this ReconnectTick back into reconnecting, so a failing
                  // REST call retries on the backoff timer.
                  ctx.self ! ReconnectTick
              }
              disconnectedBehavior(token, api, state)
            }

          // Stop cancels the pending tick so no ReconnectTick is sent to a stopped actor.
          case Stop =>
            logger.info("DiscordGateway stopping during reconnecting")
            timers.cancel(ReconnectTick)
            Behaviors.stopped

          // Late WsClosed and WsConnectionFailed messages from the torn-down socket, stray
          // IdentifyResult replies and new SubscribeDispatches are all dropped here.
          case _ =>
            Behaviors.same
        }
      }
    }
  }

  /**
   * The heartbeat carries the last seen dispatch sequence, or whatever heartbeatPayload builds for
   * None before any dispatch.
   */
  private def sendHeartbeat(outbound: SourceQueueWithComplete[Message], state: GatewayState): Unit = {
    outbound.offer(TextMessage(GatewayPayloads.heartbeatPayload(state.sequence)))
    logger.debug("Heartbeat sent with seq={}", state.sequence)
  }

  /**
   * Completing lets the stream finish normally after any buffered frames, which closes the
   * WebSocket from the client side.
   */
  private def completeOutbound(outbound: SourceQueueWithComplete[Message], reason: String): Unit = {
    logger.debug("Completing outbound for {} (graceful close)", reason)
    outbound.complete()
  }

  /**
   * Failing the queue tears the stream down with OutboundAborted. Buffered frames are discarded,
   * and the inbound side then reports its own completion or failure.
   */
  private def abortOutbound(outbound: SourceQueueWithComplete[Message], reason: String): Unit = {
    logger.debug("Aborting outbound for {} (abrupt teardown)", reason)
    outbound.fail(new OutboundAborted)
  }

  /**
   * None becomes "unknown" in logs, so missing values stay visible.
   */
  private def describe[T](value: Option[T]): String =
    value.map(_.toString).getOrElse("unknown")

  /**
   * A timestamp of 2000 with now at 5000 gives "3000". A missing timestamp gives "unknown".
   */
  private def describeAge(timestampMs: Option[Long], nowMs: Long): String =
    describe(timestampMs.map(nowMs - _))

  /**
   * The event is built once and told to each subscriber in order. An empty list sends nothing.
   */
  private def broadcast(state: GatewayState, eventType: String, sequence: Int, data: Json): Unit = {
    val event = DispatchEvent(eventType, sequence, data)
    state.subscribers.foreach(_ ! event)
  }
}
