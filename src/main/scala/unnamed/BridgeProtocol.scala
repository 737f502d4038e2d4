/*
 * Defines the typed Pekko message protocol for managing bridges, which are keyed by a channel-type
 * string. It has commands to start, stop, reconfigure and test a bridge, and replies that come
 * back through each request's replyTo.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorRef

object BridgeProtocol:

  /**
   * Because the trait is sealed, every BridgeCommand must be declared in this file, so the
   * compiler can check matches over it for exhaustiveness.
   */
  sealed trait BridgeCommand
  case class StartBridge(channelType: String) extends BridgeCommand
  case class StopBridge(channelType: String) extends BridgeCommand
  case class ReconfigureBridge(channelType: String, config: Map[String, String]) extends BridgeCommand
  case class GetStatus(replyTo: ActorRef[StatusResponse]) extends BridgeCommand
  case class TestConnection(channelType: String, config: Map[String, String], replyTo: ActorRef[TestConnectionResponse]) extends BridgeCommand
  case class TestConnectionGroup(channelType: String, config: Map[String, String], group: String, replyTo: ActorRef[TestConnectionGroupResponse]) extends BridgeCommand
  
  /**
   * Unlike the query commands above, these three messages carry no replyTo.
   */
  case class BridgeStoppedGracefully(channelType: String, reason: String) extends BridgeCommand
  case class BridgeTerminated(channelType: String, ref: ActorRef[ActivityEvent]) extends BridgeCommand
  case class DelayedStart(channelType: String, config: Map[String, String]) extends BridgeCommand

  case class BridgeStatus(
    channelType: String,
    displayName: String,
    enabled: Boolean,
    running: Boolean,
    error: Option[String],
    configFields: List[BridgeConfigField],
    config: Map[String, String]
  )
  
  case class StatusResponse(bridges: List[BridgeStatus])
  case class TestConnectionResponse(result: BridgeTestResult)
  case class TestConnectionGroupResponse(result: BridgeTestResult, group: String)
