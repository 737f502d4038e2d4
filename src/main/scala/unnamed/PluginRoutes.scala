/*
 * Serves the plugin-management HTTP endpoints under /api/v1/plugins, all behind a session check,
 * and builds a matching OpenAPI path map. Each handler calls app.instrumentManager.plugins to
 * list, install, inspect, reconfigure or unload plugins. It then turns the result into a JSON body
 * or an error response through JsonResponses. pluginRoutes joins the handlers with concat, which
 * tries them in order and moves on when one rejects. Because of this, both the literal path
 * segments and the HTTP method filters decide which handler answers a request. The OpenAPI map is
 * built once, when the object is initialised, and getOpenApiPaths returns it.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.{Decoder, Json, KeyDecoder}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import io.circe.syntax.*

import java.nio.file.{Path, Paths}
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

import unnamed.ServiceDefinitions.Services as AppContext

object PluginRoutes extends LazyLogging:

  /**
   * Body of POST /install; jarPath stays a plain string until installRoute tries to turn it into a
   * filesystem Path.
   */
  case class InstallRequest(jarPath: String)

  object InstallRequest:
    /**
     * The derived decoder requires a JSON object with a string field jarPath.
     */
    given Decoder[InstallRequest] = Decoder.derived

  /**
   * Decodes the PUT config body: every key and every value must be a JSON string, so a body such
   * as {"port": 8080} fails to decode because the value is a number.
   */
  private given Decoder[Map[String, String]] =
    Decoder.decodeMap[String, String](KeyDecoder.decodeKeyString, Decoder.decodeString)

  // OpenAPI description of the plugin endpoints
  private val openApiPaths: Map[String, OpenApiModels.PathItem] =
    import OpenApiDocs.*
    // Keys are OpenAPI path templates that mirror the routes in pluginRoutes. Each response map is
    // trimmed with - or extended with ++ so it lists the statuses its handler can return; for
    // example, the two list endpoints drop 400 and 404.
    Map(
      "/api/v1/plugins" -> getPath(
        operation(
          "List all loaded plugins",
          List(pluginsTag),
          okResponses("Plugin list", collectionSchema(objectSchema(), arrayType)) - "400" - "404",
          List(sessionHeaderParam),
          sec
        )
      ),
      "/api/v1/plugins/failed" -> getPath(
        operation(
          "List failed plugin loads with classified reason",
          List(pluginsTag),
          okResponses("Failed plugin list", collectionSchema(objectSchema(), arrayType)) - "400" - "404",
          List(sessionHeaderParam),
          sec
        )
      ),
      "/api/v1/plugins/install" -> postPath(
        operation(
          "Install plugin from JAR path",
          List(pluginsTag),
          standardResponses - "404",
          List(sessionHeaderParam),
          sec,
          requestBody = Some(jsonRequestBody(objectSchema("jarPath" -> propertySchema(stringType))))
        )
      ),
      "/api/v1/plugins/{pluginId}" -> getDeletePath(
        operation(
          "Get plugin info",
          List(pluginsTag),
          okResponses("Plugin info", objectSchema()) ++ Map("404" -> notFoundResponse),
          List(pathParam("pluginId", "Plugin ID", stringSchema()), sessionHeaderParam),
          sec
        ),
        operation(
          "Unload a plugin",
          List(pluginsTag),
          noContentResponses ++ Map("404" -> notFoundResponse),
          List(pathParam("pluginId", "Plugin ID", stringSchema()), sessionHeaderParam),
          sec
        )
      ),
      "/api/v1/plugins/{pluginId}/config" -> getPutPath(
        operation(
          "Get plugin configuration",
          List(pluginsTag),
          okResponses("Plugin configuration", objectSchema()) ++ Map("404" -> notFoundResponse),
          List(pathParam("pluginId", "Plugin ID", stringSchema()), sessionHeaderParam),
          sec
        ),
        operation(
          "Update plugin configuration",
          List(pluginsTag),
          okResponses("Plugin config updated", successSchema),
          List(pathParam("pluginId", "Plugin ID", stringSchema()), sessionHeaderParam),
          sec,
          requestBody = Some(jsonRequestBody(stringMapSchema))
        )
      ),
      "/api/v1/plugins/{pluginId}/config-schema" -> getPath(
        operation(
          "Get plugin configuration JSON schema",
          List(pluginsTag),
          okResponses("Plugin config schema", objectSchema()) ++ Map("404" -> notFoundResponse),
          List(pathParam("pluginId", "Plugin ID", stringSchema()), sessionHeaderParam),
          sec
        )
      )
    )

  /**
   * Returns the map built at object initialisation, so every call yields the same instance.
   */
  def getOpenApiPaths: Map[String, OpenApiModels.PathItem] = openApiPaths

  private def nullJson: Json = Json.Null

  // Install request validation helpers
  private def jarPathToPath(req: InstallRequest): Path = Paths.get(req.jarPath)

  /**
   * Used when Paths.get throws for the supplied string; the exception message is echoed back in
   * the error body.
   */
  private def invalidJarPathResponse(e: Throwable): ToResponseMarshallable =
    JsonResponses.errorResponse(s"Invalid jarPath: ${e.getMessage}")

  private def loadErrorResponse(e: hefty.core.instrument.plugin.PluginLoadError): ToResponseMarshallable =
    JsonResponses.errorResponse(e.message)

  /**
   * Fixed 500 body for unexpected exceptions during install; the underlying details go only to the
   * log.
   */
  private def installFailedResponse: ToResponseMarshallable =
    JsonResponses.heftyError(
      hefty.core.common.HeftyError.InternalError("Failed to install plugin"),
      StatusCodes.InternalServerError
    )

  private def noContentResponse: ToResponseMarshallable = StatusCodes.NoContent

  private def pluginNotFoundResponse(id: String): ToResponseMarshallable =
    JsonResponses.errorResponse(s"Plugin not found: $id", StatusCodes.NotFound)

  private def pluginNotFoundForConfig(id: String): ToResponseMarshallable =
    JsonResponses.errorResponse(s"Plugin not found: $id", StatusCodes.NotFound)

  private def pluginNotFoundForRemove(id: String): ToResponseMarshallable =
    JsonResponses.errorResponse(s"Plugin not found: $id", StatusCodes.NotFound)

  /**
   * Returned whenever getConfigSchema gives None. Because configSchemaJson never looks up the
   * plugin itself, this one message covers both an unknown id and a plugin that has no schema.
   */
  private def configSchemaNotFoundResponse(id: String): ToResponseMarshallable =
    JsonResponses.errorResponse(s"Config schema not found for plugin: $id", StatusCodes.NotFound)

  // ---- Plugin Management ----

  private def installRoute(app: AppContext): Route =
    post {
      JsonResponses.jsonEntity[InstallRequest] { req =>
        // The Try wraps only the path conversion, so a malformed jarPath is answered before any
        // install work starts.
        Try(jarPathToPath(req)) match
          case Failure(e) =>
            logger.debug("Invalid jarPath: {}", e.getMessage)
            complete(invalidJarPathResponse(e))
          case Success(path) =>
            try
              // Right carries the installed manifest, which is sent back with 201 Created. Left is
              // a load error, and its message goes back to the client.
              app.instrumentManager.plugins.installPlugin(path) match
                case Right(manifest) =>
                  // The arguments are typed as Any so they pass as plain Object arguments to the
                  // logger's two-placeholder call.
                  logger.info("Plugin installed: {} v{}", manifest.id: Any, manifest.version: Any)
                  JsonResponses.completeJson(manifest.asJson, StatusCodes.Created)
                case Left(e) =>
                  logger.debug("Failed to install plugin: {}", e.message)
                  complete(loadErrorResponse(e))
            catch
              case e: Exception =>
                val err = ErrorCodec.toHeftyError(e)
                logger.error("Failed to install plugin: {}", err.message, err.cause.orNull)
                complete(installFailedResponse)
      }
    }

  private def installPostRoute(app: AppContext): Route = installRoute(app)

  private def failedPluginsJson(app: AppContext) =
    val failed = app.instrumentManager.plugins.listFailedPlugins
    logger.debug("Listing failed plugin loads: {} entries", failed.size)
    // Each failed entry is encoded with its own Encoder; an empty list produces [].
    Json.arr(failed.map(_.asJson): _*)

  private def failedPluginsRoute(app: AppContext): Route =
    get {
      JsonResponses.completeJson(failedPluginsJson(app))
    }

  private def pluginsJson(app: AppContext) =
    Json.arr(app.instrumentManager.plugins.listPlugins.map(_.asJson): _*)

  private def pluginsRoute(app: AppContext): Route =
    get {
      JsonResponses.completeJson(pluginsJson(app))
    }

  /**
   * Serves GET /{id}/config-schema: returns the schema JSON exactly as stored, or a 404.
   */
  private def configSchemaJson(app: AppContext, id: String): Route =
    app.instrumentManager.plugins.getPluginConfig(id)
    app.instrumentManager.plugins.getConfigSchema(id) match
      case Some(json) =>
        JsonResponses.completeJson(json)
      case None =>
        complete(configSchemaNotFoundResponse(id))

  /**
   * Serves GET /{id}/config, not GET /{id}. It combines the manifest name and version with the
   * current config and the schema, and the schema becomes JSON null when the plugin has none. An
   * unknown id gives a 404.
   */
  private def pluginDetailJson(app: AppContext, id: String): Route =
    app.instrumentManager.plugins.getPlugin(id) match
      case Some(info) =>
        val pluginConfig = app.instrumentManager.plugins.getPluginConfig(id)
        val configSchema = app.instrumentManager.plugins.getConfigSchema(id)
        val json = Json
          .obj(
            "pluginId" -> Json.fromString(id),
            "name" -> Json.fromString(info.manifest.name),
            "version" -> Json.fromString(info.manifest.version),
            "config" -> pluginConfig.asJson,
            "schema" -> configSchema.getOrElse(nullJson)
          )
        JsonResponses.completeJson(json)
      case None =>
        complete(pluginNotFoundForConfig(id))

  private def pluginInfoJson(app: AppContext, id: String): Route =
    app.instrumentManager.plugins.getPlugin(id) match
      case Some(info) =>
        JsonResponses.completeJson(info.asJson)
      case None =>
        complete(pluginNotFoundResponse(id))

  /**
   * updatePluginConfig reports whether the new values took effect at once, and that choice selects
   * the message. The saved field counts the submitted entries: {"a":"1","b":"2"} gives saved 2,
   * and {} gives saved 0 with success still true.
   */
  private def putConfigRoute(app: AppContext, id: String): Route =
    JsonResponses.jsonEntity[Map[String, String]] { map =>
      val appliedLive = app.instrumentManager.plugins.updatePluginConfig(id, map)
      logger.info("Plugin {} config updated (liveUpdate={})", id: Any, appliedLive)
      val msg = if appliedLive then "Configuration applied live." else "Configuration saved. Restart required for changes to take effect."
      JsonResponses.completeJson(Json.obj(
        "success" -> Json.fromBoolean(true),
        "pluginId" -> Json.fromString(id),
        "saved" -> Json.fromInt(map.size),
        "appliedLive" -> Json.fromBoolean(appliedLive),
        "message" -> Json.fromString(msg)
      ))
    }

  /**
   * unloadPlugin returns false for an id it cannot unload, which is answered with 404. Success
   * returns 204 with no body.
   */
  private def unloadRoute(app: AppContext, id: String): Route =
    if app.instrumentManager.plugins.unloadPlugin(id) then
      logger.info("Plugin unloaded: {}", id: Any)
      complete(noContentResponse)
    else complete(pluginNotFoundForRemove(id))

  /**
   * Everything under /api/v1/plugins runs inside authenticateSession, so plugin code is reached
   * only after the session check passes.
   */
  def pluginRoutes(app: AppContext)(implicit system: ActorSystem[?], ec: ExecutionContext): Route =
    given Timeout = Timeout(30, TimeUnit.SECONDS) // ask timeout
    pathPrefix("api" / "v1") {
      pathPrefix("plugins") {
        unnamed.AuthDirectives.authenticateSession(app.sessionManager) { _ =>
          // path("failed") must stay ahead of path(Segment), or GET /failed would reach
          // pluginInfoJson with the id "failed". The paired /config entries and paired Segment
          // entries differ only by method. When a method does not match, that entry rejects and
          // concat tries the next one.
          concat(
            path("install")(installPostRoute(app)),
            path("failed")(failedPluginsRoute(app)),
            pathEndOrSingleSlash(pluginsRoute(app)),
            path(Segment / "config-schema")(id => get { configSchemaJson(app, id) }),
            path(Segment / "config")(id => get { pluginDetailJson(app, id) }),
            path(Segment / "config")(id => put { putConfigRoute(app, id) }),
            path(Segment)(id => delete { unloadRoute(app, id) }),
            path(Segment)(id => get { pluginInfoJson(app, id) })
          )
        }
      }
    }
