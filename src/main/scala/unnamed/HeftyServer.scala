/*
 * Builds the HTTP route tree for a server that answers a health check, a generated stylesheet, a
 * REST API and an optional web GUI. Construction does the setup: it takes the SSE event bus from
 * the services or makes one, checks for a GUI directory on disk with visible entries or a GUI
 * index on the classpath, turns style overrides from the data directory into CSS once, and logs
 * which GUI mode applies. routes then chains the health, style, API and GUI routes in that order
 * under the default rejection handler. ServerStartHandler logs whether binding the server
 * succeeded.
 */
package unnamed

import java.nio.file.{Files, Path, Paths}

import com.typesafe.scalalogging.LazyLogging
import hefty.core.api.RouteProvider
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http.ServerBinding
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.headers.*
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.PathMatchers.Remaining
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.Materializer
import unnamed.ServiceDefinitions.Services

import scala.concurrent.ExecutionContext
import scala.runtime.AbstractPartialFunction
import scala.util.{Failure, Success, Try, Using}

class HeftyServer(
    services: Services,
    val host: String,
    val port: Int,
    additionalProviders: List[RouteProvider],
    guiDir: Option[Path],
    headless: Boolean,
)(implicit
    val system: ActorSystem[?],
    val ec: ExecutionContext,
) extends LazyLogging {

  import HeftyServer.*

  private implicit lazy val materializer: Materializer = Materializer(system)

  /**
   * A new bus is built only when the services supply none; building it forces the lazy
   * materializer.
   */
  private val eventBus: SseEventBus = services.sseEventBus.getOrElse(createEventBus())

  private def createEventBus(): SseEventBus =
    SseEventBus(materializer)

  /**
   * A configured directory that is missing, or holds only hidden entries, counts as absent, so
   * serving falls back to the classpath GUI or to no GUI.
   */
  private val resolvedGuiDir: Option[Path] = guiDir.flatMap(populatedDirectory)

  private val hasClasspathGui: Boolean =
    // headless turns off only the classpath GUI; a populated filesystem directory is still served
    // when headless is true.
    !headless && Option(getClass.getClassLoader.getResource("gui/index.html")).isDefined

  // --- Style config for custom font overrides ---
  private val styleCss: String = {
    // Computed once at construction, so each request gets the same CSS until the server is
    // rebuilt.
    val dataPath =
      Paths.get(services.config.dataDir)
    val stylesPath = dataPath.resolve(StyleConfigParser.getFileName)
    val entries = StyleConfigParser.parseStyleConfig(stylesPath)
    if (entries.properties.isEmpty && entries.fontImports.isEmpty) {
      logger.debug("No style overrides found at {}", stylesPath)
    } else {
      logger.info(
        "Loaded {} style override(s) and {} font import(s) from {}",
        entries.properties.size,
        entries.fontImports.size,
        stylesPath,
      )
    }
    StyleConfigParser.toCss(entries)
  }

  if resolvedGuiDir.isDefined then logger.info("Hefty starting with GUI served from filesystem: {}", resolvedGuiDir.get)
  else if hasClasspathGui then logger.info("Hefty starting with GUI served from classpath resources")
  else logger.info("Hefty starting in headless mode — REST API only, no GUI")

  def routes: Route = {
    val healthPath =
      path("health") {
        healthRoute
      }

    val stylePath =
      path("style.css") {
        styleRoute
      }

    // The filesystem directory wins over the classpath. In each GUI branch, "/" serves index.html,
    // then static files are tried, and any other path falls back to index.html unless it starts
    // with "api/". For example, /settings returns index.html, while /api/unknown is rejected.
    val guiRoute: Route = resolvedGuiDir match {
      case Some(dir) =>
        val guiDirName = dir.toString
        pathSingleSlash(indexRoute(guiDirName))
          ~ getFromDirectory(guiDirName)
          ~ path(Remaining) { rest =>
            if !rest.startsWith("api/") then getFromFile(s"$guiDirName/index.html")
            else reject
          }
      case None if hasClasspathGui =>
        pathSingleSlash(classpathIndexRoute)
          ~ getFromResourceDirectory("gui")
          ~ path(Remaining) { rest =>
            if !rest.startsWith("api/") then getFromResource("gui/index.html")
            else reject
          }
      // With no GUI, only "/" is handled, by a redirect to the API docs.
      case None =>
        pathSingleSlash(docsRedirectRoute)
      }

    handleRejections(RejectionHandlers.defaultHandler) {
      combineRoutes(healthPath, stylePath, guiRoute)
    }
  }

  private def styleRoute: Route =
    get(noCacheStyleRoute)

  private def noCacheStyleRoute: Route =
    respondWithHeader(`Cache-Control`(CacheDirectives.`no-cache`))(styleCssRoute)

  private def styleCssRoute: Route =
    complete(styleCssResponse)

  private def styleCssResponse: ToResponseMarshallable =
    HttpEntity(ContentType.WithCharset(MediaType.text("css"), HttpCharsets.`UTF-8`), styleCss)

  private def apiRoute: Route =
    ApiRoutes.routes(services, eventBus, additionalProviders)

  private def combineRoutes(
      healthPath: Route,
      stylePath: Route,
      guiRoute: Route,
  ): Route =
    // The GUI route comes last so its catch-all Remaining match cannot take paths meant for
    // health, style or the API. Only API responses carry the version header.
    healthPath ~ stylePath ~ respondWithHeader(RawHeader("x-server-version", BuildInfo.getVersion))(apiRoute) ~ guiRoute

  // Logs the outcome of binding the HTTP server.
  final class ServerStartHandler extends AbstractPartialFunction[Try[ServerBinding], Unit] with Serializable {
    /**
     * Both Try cases are accepted, so the wildcard cases here and in applyOrElse never match.
     */
    override def isDefinedAt(x: Try[ServerBinding]): Boolean = x match {
      case Success(_) => true
      case Failure(_) => true
      case _          => false
    }

    override def applyOrElse[A1 <: Try[ServerBinding], B1 >: Unit](x: A1, default: A1 => B1): B1 = x match {
      case Success(binding) =>
        logger.info("REST API server started at http://{}:{}", binding.localAddress.getHostString, binding.localAddress.getPort)
      case Failure(e) =>
        logger.error("Failed to start API server: {}", e.getMessage, e)
      case _ =>
        default(x)
    }
  }

}

object HeftyServer {

  private def populatedDirectory(path: Path): Option[Path] =
    // Using closes the directory stream, and findAny stops at the first non-hidden entry.
    if Files.isDirectory(path) && Using.resource(Files.list(path))(_.filter(!Files.isHidden(_)).findAny().isPresent) then Some(path)
    else None

  private def healthRoute: Route =
    get {
      statusRoute
    }

  private def statusRoute: Route =
    complete(jsonResponse(statusJson))

  private def jsonResponse(body: String): ToResponseMarshallable =
    HttpEntity(ContentTypes.`application/json`, body)

  private def statusJson: String =
    Json
      .obj(
        "status"    -> Json.fromString("ok"),
        "pid"       -> Json.fromLong(ProcessInfo.pid),
        "startTime" -> ProcessInfo.startTime.fold(nullJson)(instant => Json.fromString(instant.toString)),
      )
      .noSpaces

  private def nullJson: Json =
    Json.Null

  private def classpathIndexRoute: Route =
    getFromResource("gui/index.html")

  private def indexRoute(dir: String): Route =
    getFromFile(s"$dir/index.html")

  private def docsRedirectRoute: Route =
    // A 307 redirect keeps the request method, unlike a 302.
    redirect(Uri("/api/v1/docs/"), StatusCodes.TemporaryRedirect)

}
