package hefty.core.api

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.slf4j.Logger
import unnamed.HeftyConfig

import java.nio.file.Path
import scala.concurrent.ExecutionContext

/**
 * What a module is given at initialisation: the shared data root and its own subdirectory, the
 * actor system, the session manager, the configuration and a logger of its own.
 */
trait ModuleContext:
  def dataDir: Path
  def moduleDataDir: Path
  def actorSystem: ActorSystem[?]
  def executionContext: ExecutionContext
  def sessionManager: ActorRef[SessionManager.Command]
  def config: HeftyConfig
  def logger: Logger
