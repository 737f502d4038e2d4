package unnamed

import org.apache.pekko.actor.typed.ActorRef
import io.circe.Json

/**
 * Public commands and internal socket and timer events share the sealed GatewayMessage, so one
 * actor behavior can match them all exhaustively, and every case must be declared in this file.
 */
object GatewayProtocol {

    // === Public commands ===

    sealed trait GatewayMessage

    /** Start the gateway, optionally resuming an existing session. */
    final case class Start(
        gatewayUrl: String,
        session: Option[Session] = None,
    ) extends GatewayMessage

    /** Stop the gateway. */
    final case object Stop extends GatewayMessage

    /** Subscribe to a specific dispatch event type.
        The replyTo actor will receive raw JSON data for that event type. */
    final case class SubscribeDispatch(
        eventType: String,
        replyTo: ActorRef[Json],
    ) extends GatewayMessage

    /** Subscribe to all dispatch events. */
    final case class SubscribeDispatches(
        subscriber: ActorRef[DispatchEvent],
    ) extends GatewayMessage

    // === Data transfer ===

    case class DispatchEvent(
        eventType: String,
        sequence: Int,
        data: Json,
    )

    /**
     * Passed in Start to resume a session; GatewayState holds these same three values as Options
     * because a fresh start has none of them.
     */
    final case class Session(
        sessionId: String,
        sequence: Int,
        resumeUrl: String,
    )

    // === Internal messages ===

    final case class WsTextReceived(text: String) extends GatewayMessage
    final case object WsConnected extends GatewayMessage
    final case class WsConnectionFailed(cause: Throwable) extends GatewayMessage
    final case class WsClosed(code: Int, reason: String) extends GatewayMessage
    final case object HeartbeatTick extends GatewayMessage
    final case object ReconnectTick extends GatewayMessage
    final case class IdentifyResult(applicationId: Option[String]) extends GatewayMessage

    // === Internal state ===

    final case class GatewayState(
        sessionId: Option[String] = None,
        sequence: Option[Int] = None,
        heartbeatIntervalMs: Option[Long] = None,
        heartbeatAcked: Boolean = true,
        resumeUrl: Option[String] = None,
        applicationId: Option[String] = None,
        subscribers: List[ActorRef[DispatchEvent]] = List.empty,
        consecutiveErrors: Int = 0,
        lastDisconnectTrigger: Option[String] = None,
        sessionEstablishedAt: Option[Long] = None,
        lastHeartbeatAckAt: Option[Long] = None,
    )
}
