/*
 * Boots the server: creates a typed actor system, starts the application context, resolves an
 * optional GUI directory, loads modules and their route providers, then builds the HTTP server and
 * binds it. The app context must exist before modules load, and both before the server is built. A
 * successful bind is logged and registered, and a shutdown hook for the modules is added; a failed
 * bind is logged and the actor system is terminated.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko
import pekko.actor.typed.ActorSystem as TypedActorSystem
import pekko.actor.typed.scaladsl.Behaviors
import pekko.http.scaladsl.Http
import pekko.http.scaladsl.server.RouteResult.routeToFunction

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

object ServerLauncher extends LazyLogging {

  def start(): Unit =
    lazy val actorSystem: TypedActorSystem[Any] = TypedActorSystem(Behaviors.empty, "hefty")
    lazy val executionContext: ExecutionContext = actorSystem.executionContext

    val appContext = Bootstrap.startApp()(using actorSystem, executionContext)
    val config = appContext.config
    val http = config.http

    // No GUI when headless; otherwise the hefty.gui.dir property wins if it names an existing
    // directory, else a classpath folder is tried.
    val gui = if http.headless then None
              else Option(System.getProperty("hefty.gui.dir"))
                     .map(s => java.nio.file.Paths.get(s))
                     .filter(java.nio.file.Files.isDirectory(_))
                     .orElse(guiDirectoryOrDefault)

    val moduleLoader = HeftyModuleLoader.loadModules(appContext)(using actorSystem, executionContext)
    val modules = moduleLoader.modules
    val routeProviders = moduleLoader.routeProviders

    val server = HeftyServer(appContext, http.host, http.port, routeProviders, gui, http.headless)(using actorSystem, executionContext)

    Http()(using server.system)
      .newServerAt(server.host, server.port)
      .bind(routeToFunction(server.routes)(using server.system))
      .andThen(server.ServerStartHandler())(server.ec)
      .onComplete {
        case Success(binding) =>
          logger.info("Hefty {} started on port {}", BuildInfo.getVersion, config.http.port)
          Bootstrap.registerServerBinding(binding)
          sys.addShutdownHook(HeftyModuleLoader.shutdownModules(modules))
        case Failure(e) =>
          logger.error("Failed to start server: {}", e.getMessage)
          actorSystem.terminate()
      }(executionContext)

  private def findGuiDirectory: Option[java.nio.file.Path] =
    val resource = getClass.getClassLoader.getResource("gui")
    // A gui resource packed inside a jar is ignored; only a plain directory on the classpath can
    // qualify.
    if resource == null then None
    else if resource.getProtocol == "jar" then None
    else
      val path = java.nio.file.Paths.get(resource.toURI)
      // The directory counts only if it has at least one non-hidden entry; Using.resource closes
      // the listing stream.
      if java.nio.file.Files.isDirectory(path) && scala.util.Using.resource(java.nio.file.Files.list(path))(_.filter(p => !java.nio.file.Files.isHidden(p)).findAny().isPresent) then Some(path)
      else None

  private def guiDirectoryOrDefault: Option[java.nio.file.Path] =
    // Any exception during lookup becomes None, so startup continues without a GUI.
    Try(findGuiDirectory).getOrElse(None)

}
