/*
 * Serves one endpoint, /api/v1/agent/upgrade-config, where GET lets any valid session read the
 * upgrade notification settings and PUT lets an admin replace them. agentRoute is the entry point:
 * it adds the api/v1/agent prefix and hands off to configRoutes, which picks getRoute or putRoute
 * by HTTP method, and each of those wraps its authenticated handler. Both handlers find the data
 * directory from appContext.config.dataDir on every request, so the object keeps no state between
 * calls. The matching OpenAPI description is kept in openApiPaths and exposed through
 * getOpenApiPaths.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.syntax._
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

import unnamed.AuthDirectives.{authenticateSession, authenticateAdmin}

import OpenApiModels._
import OpenApiDocs._
import unnamed.ServiceDefinitions.Services as AppContext

/** API routes for managing upgrade notification configuration.
 *
 * '''Security model:'''
 *
 * - '''GET''' (read) – requires any valid session (admin or non-admin).
 * - '''PUT''' (write) – admin-only.
 */
object UpgradeConfigRoutes extends LazyLogging {

  /**
   * The four channel field names are written out three times here as literal strings, so they are
   * not derived from UpgradeConfig and need manual updating if its fields change.
   */
  private val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/agent/upgrade-config" -> pathItem(
      get = operation(
        summary = "Get upgrade notification channel configuration",
        parameters = List(sessionParam),
        responses = jsonResponses("Upgrade notification configuration", channelsOf(
          "majorEnabled" -> enabled(),
          "minorEnabled" -> enabled(),
          "patchEnabled" -> enabled(),
          "betaEnabled" -> enabled()
        )),
        tags = List(agentTag),
        security = sec,
        description =
          "Readable by any authenticated session. The channels control which update " +
            "tiers trigger the new-version notification; nothing is downloaded or installed automatically."
      ),
      put = operation(
        summary = "Save upgrade notification channel configuration",
        parameters = List(adminAuthHeader),
        responses = jsonResponses("Saved upgrade notification configuration", channelsOf(
          "majorEnabled" -> enabled(),
          "minorEnabled" -> enabled(),
          "patchEnabled" -> enabled(),
          "betaEnabled" -> enabled()
        )),
        tags = List(agentTag),
        security = sec,
        requestBody = Some(jsonBody(channelsOf(
          "majorEnabled" -> enabled(),
          "minorEnabled" -> enabled(),
          "patchEnabled" -> enabled(),
          "betaEnabled" -> enabled()
        ))),
        description =
          "Admin-only. The channels control which update tiers trigger the new-version notification; " +
            "nothing is downloaded or installed automatically."
      )
    )
  )

  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  /**
   * Declared as a def, so a new error response is built each time the PUT handler fails.
   */
  private def internalErrorResponse: ToResponseMarshallable =
    JsonResponses.errorResponse("Failed to save upgrade config", StatusCodes.InternalServerError)

  def agentRoute(appContext: AppContext)
                (implicit system: ActorSystem[_], ec: ExecutionContext): Route = {
    // The 30-second timeout is passed implicitly to every inner route builder, each of which
    // declares a Timeout parameter.
    implicit lazy val timeout: Timeout = Timeout(30, TimeUnit.SECONDS)
    pathPrefix("api" / "v1" / "agent") {
      configRoutes(appContext)
    }
  }

  /**
   * The config is read from disk on each request, so a saved PUT is visible to the next GET
   * without a restart; the authenticated session value itself is ignored.
   */
  private def sessionGetRoute(appContext: AppContext)
                             (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: Timeout): Route =
    authenticateSession(appContext.sessionManager) { _ =>
      val path = Paths.get(appContext.config.dataDir)
      val upgradeConfig = UpgradeConfigLoader.loadConfig(path)
      JsonResponses.completeJson(upgradeConfig)
    }

  private def getRoute(appContext: AppContext)
                      (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: Timeout): Route =
    get {
      sessionGetRoute(appContext)
    }

  private def sessionPutRoute(appContext: AppContext)
                             (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: Timeout): Route =
    authenticateAdmin(appContext.sessionManager) { _ =>
      // The file write below runs only after the request body has been decoded as an
      // UpgradeConfig.
      JsonResponses.jsonEntity[UpgradeConfig] { upgradeConfig =>
        val path = Paths.get(appContext.config.dataDir)
        // This outer catch answers 500 for file-write errors rethrown by the inner block and for
        // other failures, such as building the response.
        try {
          // A failed file write is logged and rethrown, so no success is returned
          try {
            // This does nothing if the directory already exists, and lets the first save work on a
            // fresh data directory.
            Files.createDirectories(path)
            val configPath = path.resolve(UpgradeConfigLoader.ConfigFile)
            // Replaces any existing file content with the config printed as JSON indented by two
            // spaces.
            Files.writeString(configPath, upgradeConfig.asJson.spaces2)
            UpgradeConfigLoader.logger.info(s"Saved upgrade config to $configPath")
          } catch {
            case e: Exception =>
              // Only the message is logged here, without the stack trace; the outer catch then
              // answers 500.
              UpgradeConfigLoader.logger.warn(s"Failed to save upgrade config file: ${e.getMessage}")
              throw e
          }
          // The response echoes the object that was written rather than reading the file back.
          JsonResponses.completeJson(upgradeConfig)
        } catch {
          case e: Exception =>
            logger.error(s"Failed to save upgrade config: ${e.getMessage}", e)
            complete(internalErrorResponse)
        }
      }
    }

  private def putRoute(appContext: AppContext)
                      (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: Timeout): Route =
    put {
      sessionPutRoute(appContext)
    }

  private def configRoutes(appContext: AppContext)
                          (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: Timeout): Route =
    // Both alternatives match the same path: a non-GET request is rejected by the get directive,
    // so ~ falls through to the PUT branch.
    path("upgrade-config") {
      getRoute(appContext)
    } ~ path("upgrade-config") {
      putRoute(appContext)
    }
}
