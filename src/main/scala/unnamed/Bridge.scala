/*
 * Contract for a bridge kind: names, config fields, and a factory building an ActivityEvent actor
 * behavior from a string config map and environment.
 */
package unnamed

import org.apache.pekko

import pekko.actor.typed.{ActorSystem, Behavior}

import scala.concurrent.*

trait Bridge {
  def bridgeType: String
  def displayName: String
  def configFields: List[BridgeConfigField]
  def createBehavior(config: Map[String, String], env: BridgeEnv): Behavior[ActivityEvent]
  /**
   * Defaults here and in testGroup complete at once with available false instead of failing.
   */
  def testBridge(config: Map[String, String])(using system: ActorSystem[?], ec: ExecutionContext): Future[BridgeTestResult] = 
    Future.successful(BridgeTestResult(available = false, "Test not supported for this bridge type"))
  def testGroup(config: Map[String, String], groupIdentifier: String)(using system: ActorSystem[?], ec: ExecutionContext): Future[BridgeTestResult] = 
    Future.successful(BridgeTestResult(available = false, "Group test not supported for this bridge type"))
}
