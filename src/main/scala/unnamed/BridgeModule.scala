/*
 * Builds the bridge manager actor once, on first use, as a system actor of the shared actor
 * system. Its BridgeEnv is assembled from the storage, agent and session modules this trait must
 * be mixed with, plus the HTTP public URL and Google OAuth settings. The registered bridges and
 * the data directory are passed alongside, and getBridgeManager hands out the one reference.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Props}

import java.nio.file.Path

/** The bridge manager actor, which runs the registered chat bridges (Telegram, Discord, e-mail). */
trait BridgeModule extends LazyLogging:
  self: StorageModule & AgentModule & SessionModule =>

  def getDataDir: Path
  def getCfg: HeftyConfig
  def getActorSystem: ActorSystem[?]

  /**
   * Being lazy, the environment and actor are created when getBridgeManager is first called, so
   * the mixed-in modules need to be ready by then.
   */
  private lazy val bridgeManager: ActorRef[BridgeProtocol.BridgeCommand] =
    val env = BridgeEnv(
      conversationManager = getConversationManager,
      sessionManager = getSessionManager,
      conversationStore = getConversationStore,
      dataDir = getDataDir,
      externalBaseUrl = getCfg.http.publicUrl,
      initiativeManager = Some(getInitiativeManager),
      googleOAuthConfig = Some(getCfg.googleOAuth),
    )
    getActorSystem.systemActorOf(
      BridgeManager.make(env, BridgeRegistry.registeredBridges, getDataDir),
      "bridge-manager",
      Props.empty
    )

  def getBridgeManager: ActorRef[BridgeProtocol.BridgeCommand] = bridgeManager

end BridgeModule
