/*
 * Gives one module its ModuleContext, holding the directories, actor system and execution context
 * the loader passes in, plus the app's session manager and config. Its logger is named
 * hefty.module.<id>.
 */
package unnamed

import hefty.core.api.{HeftyModule, ModuleContext}
import org.apache.pekko.actor.typed.ActorSystem
import scala.concurrent.ExecutionContext
import java.nio.file.Path

class ModuleContextImpl(
    appContext: ServiceDefinitions.Services,
    val dataDir: Path,
    val moduleDataDir: Path,
    val actorSystem: ActorSystem[?],
    val executionContext: ExecutionContext,
    module: HeftyModule,
) extends ModuleContext:
  val sessionManager = appContext.sessionManager
  val config = appContext.config
  val logger = org.slf4j.LoggerFactory.getLogger(s"hefty.module.${module.id}")
