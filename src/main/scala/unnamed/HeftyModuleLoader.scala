/*
 * Finds HeftyModule implementations with java.util.ServiceLoader, gives each one a data directory
 * under dataDir/modules/<id>, initializes it with a ModuleContextImpl and pairs it with a
 * ModuleRouteProvider. If creating the directory or calling initialize throws an Exception, the
 * module is logged and dropped. The LoadResult therefore holds only the modules that initialized,
 * in discovery order, with their route providers. shutdownModules takes that list and stops the
 * modules in reverse order.
 */
package unnamed

import hefty.core.api.HeftyModule
import hefty.core.api.RouteProvider
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import hefty.core.api.ModuleLoader
import scala.concurrent.ExecutionContext
import java.nio.file.Paths
import java.nio.file.Files

object HeftyModuleLoader extends LazyLogging:
  import unnamed.ServiceDefinitions.Services as AppContext

  def loadModules(
      appContext: AppContext
  )(using system: ActorSystem[?], executionContext: ExecutionContext): ModuleLoader.LoadResult =
    val config   = appContext.config
    val dataDir  = Paths.get(config.dataDir)
    val loader   = java.util.ServiceLoader.load(classOf[HeftyModule])
    val modules  = scala.jdk.CollectionConverters.IteratorHasAsScala(loader.iterator()).asScala.toList
    if modules.isEmpty then
      logger.debug("No HeftyModule implementations found on the classpath")
    val results: List[Either[HeftyModule, (HeftyModule, RouteProvider)]] = modules.map: m =>
      try
        // With dataDir "/srv/data" and module id "notes", this gives /srv/data/modules/notes;
        // createDirectories does not fail if the directory already exists.
        val moduleDataDir = dataDir.resolve("modules").resolve(m.id)
        Files.createDirectories(moduleDataDir)
        m.initialize(
          ModuleContextImpl(
            appContext  = appContext,
            dataDir     = dataDir,
            moduleDataDir = moduleDataDir,
            actorSystem = system,
            executionContext = executionContext,
            module = m
          )
        )
        logger.info("Module {} loaded successfully", m.id)
        // Left values are dropped by the collect below.
        Right((m, ModuleRouteProvider(m)))
      catch
        case ex: Exception =>
          logger.warn("Failed to initialize module {}: {}", m.id, ex.getMessage, ex)
          Left(m)
    // Modules that failed to initialize are left out
    val loaded        = results.collect { case Right(pair) => pair }
    val loadedModules = loaded.map(_._1)
    val providers     = loaded.map(_._2)
    ModuleLoader.LoadResult(loadedModules, providers)

  // Shuts modules down in reverse load order
  def shutdownModules(modules: List[HeftyModule]): Unit =
    // Reversing makes later-loaded modules stop first, and the catch keeps one failed shutdown
    // from skipping the rest.
    modules.reverse.foreach: m =>
      try
        m.shutdown()
      catch
        case ex: Exception =>
          logger.warn("Failed to shut down module {}: {}", m.id, ex.getMessage, ex)
