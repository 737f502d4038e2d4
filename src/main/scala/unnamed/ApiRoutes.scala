/*
 * Assembles the server's top-level HTTP route tree and the matching OpenAPI path map, and serves
 * the health check, agent name and agent avatar endpoints itself. `routes` tries this object's own
 * routes first, then each feature route object, then the loaded module providers under /api/v1.
 * `allOpenApiPaths` merges every object's path definitions, and `docsRoute` renders that merge on
 * each request. The agent name comes from an ask to the session manager, which is bounded by a
 * 30-second timeout that `route` introduces and the private route builders pass down as a `using`
 * parameter.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext
import com.typesafe.scalalogging.LazyLogging
import hefty.core.api.RouteProvider
import hefty.core.session.SessionManager
import io.circe.Json
import OpenApiModels.{ApiMediaType as MediaType, PathItem, ApiResponse as Response}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.http.scaladsl.model.{ContentType, ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

object ApiRoutes extends LazyLogging {

  /**
   * Every API route of the server: this object's health and agent routes, each *Routes object
   * (each mounts itself under /api/v1), the OpenAPI document at /api/v1/docs, and the routes of
   * the loaded modules under /api/v1.
   */
  def routes(
    services: AppContext,
    eventBus: SseEventBus,
    additionalProviders: List[RouteProvider]
  )(using system: org.apache.pekko.actor.typed.ActorSystem[?], context: ExecutionContext): Route =
    // `concat` tries each alternative in order and stops at the first one that does not reject, so
    // an earlier route object wins when two of them match the same request path and method.
    concat(
      route(services),
      docsRoute,
      AccountRoutes.routes(services),
      AuthRoutes.authRoutes(using services, system, context),
      ActivityRoutes.routes(services, eventBus),
      ActivityStreamRoutes.activityStreamRoute(services, eventBus),
      ActivityFileRoutes.route(services),
      ActivityLogRoutes.apiRoutes(services),
      AdminUserRoutes.userRoutes(services),
      BridgeRoutes.routes(services),
      ChatRoutes.buildRoute(services, eventBus),
      CognitionRoutes.routes(services, system),
      ConversationRoutes.apiRoute(services, system),
      CustomRoleRoutes.routes(using services, system, context),
      FeedbackRoutes.route(services),
      I18nRoutes.apiRoutes(services),
      InstrumentRoutes.routes(services),
      KnowledgeBundleRoutes.routes(services, system),
      KnowledgePipelineRoutes.routes(services),
      PersonaRoutes.personaRoutes(services),
      PlatformKnowledgeRoutes.apiRoute(services),
      PlatformRoutes.getRoute(services),
      PluginRoutes.pluginRoutes(services),
      SecretRoutes.routes(services),
      UpgradeConfigRoutes.agentRoute(services),
      pathPrefix("api" / "v1") {
        // Pekko's `concat` with no arguments folds to a rejecting route, so an empty provider list
        // adds nothing under /api/v1.
        concat(additionalProviders.map(_.routes())*)
      }
    )

  /** The OpenAPI paths of every route object, keyed by full path. */
  def allOpenApiPaths: Map[String, PathItem] =
    // Map `++` keeps the right-hand value for a repeated key, so if two objects describe the same
    // full path, the one later in this chain is the one that appears in the document.
    openApiPaths ++
      AccountRoutes.getOpenApiPaths ++
      AuthRoutes.getOpenApiPaths ++
      ActivityRoutes.openApiPaths ++
      ActivityStreamRoutes.getOpenApiPaths ++
      ActivityFileRoutes.getOpenApiPaths ++
      ActivityLogRoutes.getOpenApiPaths ++
      AdminUserRoutes.getOpenApiPaths ++
      BridgeRoutes.getOpenApiPaths ++
      ChatRoutes.getOpenApiPaths ++
      CognitionRoutes.apiPaths ++
      ConversationRoutes.getOpenApiPaths ++
      CustomRoleRoutes.getOpenApiPaths ++
      FeedbackRoutes.getOpenApiPaths ++
      InstrumentRoutes.openApiPaths ++
      KnowledgeBundleRoutes.getOpenApiPaths ++
      KnowledgePipelineRoutes.getOpenApiPaths ++
      PersonaRoutes.openApiPaths ++
      PlatformKnowledgeRoutes.openApiPaths ++
      PlatformRoutes.openApiPathItems ++
      PluginRoutes.getOpenApiPaths ++
      SecretRoutes.getOpenApiPaths ++
      UpgradeConfigRoutes.getOpenApiPaths

  /** GET /api/v1/docs (with or without the trailing slash) answers the assembled OpenAPI document. */
  private def docsRoute: Route =
    path("api" / "v1" / "docs" ~ Slash.?) {
      get {
        // `allOpenApiPaths` is a `def`, so every request to the docs endpoint merges the maps
        // again and serializes the document without whitespace.
        complete(jsonResponse(OpenApiDocs.document(allOpenApiPaths).noSpaces))
      }
    }

  def route(a: AppContext)(using system: org.apache.pekko.actor.typed.ActorSystem[?], context: ExecutionContext): Route = {
    // This timeout is picked up implicitly by the session manager ask in `askAgentName`, through
    // `v1Route`, `agentAndHealthRoutes`, `agentRoute` and `agentNameRoute`.
    given askTimeout: Timeout = Timeout(30, TimeUnit.SECONDS)
    pathPrefix("api") {
      v1Route(a)
    }
  }

  private def v1Route(a: AppContext)(using system: org.apache.pekko.actor.typed.ActorSystem[?], context: ExecutionContext, timeout: Timeout): Route = {
    pathPrefix("v1") {
      agentAndHealthRoutes(a)
    }
  }

  private def agentAndHealthRoutes(a: AppContext)(using org.apache.pekko.actor.typed.ActorSystem[?], ExecutionContext, Timeout): Route = {
    // The nested prefixes give exactly /api/v1/health, /api/v1/agent/name and
    // /api/v1/agent/avatar; `path` requires the remaining path to end there, so a trailing slash
    // does not match.
    concat(
      path("health") {
        healthRoute
      },
      pathPrefix("agent") {
        agentRoute(a)
      }
    )
  }

  private def agentRoute(a: AppContext)(using org.apache.pekko.actor.typed.ActorSystem[?], ExecutionContext, Timeout): Route = {
    concat(
      path("name") {
        agentNameRoute(a)
      },
      path("avatar") {
        avatarGetRoute(a)
      }
    )
  }

  private def healthRoute: Route = {
    get {
      healthStatusRoute
    }
  }

  private def healthStatusRoute: Route = {
    // Built on each GET because the inner route is passed by name. An example body is
    // {"status":"ok","version":"…","pid":1234,"startTime":null}, where startTime is null when
    // `ProcessInfo.startTime` is empty.
    val s = Json.obj(
      "status" -> Json.fromString("ok"),
      "version" -> Json.fromString(BuildInfo.getVersion),
      "pid" -> Json.fromLong(ProcessInfo.pid),
      "startTime" -> ProcessInfo.startTime.fold(nullStartTime)(instant => Json.fromString(instant.toString))
    )
      .noSpaces
    complete(jsonResponse(s))
  }

  private def nullStartTime: Json = Json.Null

  private def agentNameRoute(a: AppContext)(using org.apache.pekko.actor.typed.ActorSystem[?], ExecutionContext, Timeout): Route = {
    get {
      askAgentName(a)
    }
  }

  private def avatarGetRoute(a: AppContext): Route = {
    get {
      avatarRoute(a)
    }
  }

  private def avatarRoute(a: AppContext): Route = {
    // Avatar lookup starts from the configured data directory and runs again on every GET, so a
    // newly uploaded avatar is served without a restart.
    val path = Paths.get(a.config.dataDir)

    // The matched `path` shadows the directory value above. The `Files.exists` guard turns a
    // returned path whose file is gone into the same 404 as no avatar at all.
    AgentProfile.findAvatarFile(path) match {
      case Some(path) if Files.exists(path) =>
        // The content type is derived from the file name alone; the bytes are not inspected.
        val tpe = MimeTypes.fromFileName(path.getFileName.toString)
        // The whole file is read into memory for each request and sent as a strict entity.
        val bs  = Files.readAllBytes(path)
        complete(binaryResponse(tpe, bs))

      case _ =>
        // The (status, text) pair is marshalled by Pekko into a 404 with a plain-text body.
        complete(notFoundResponse)
    }
  }

  private def binaryResponse(tpe: ContentType, bs: Array[Byte]): HttpResponse =
    HttpResponse(StatusCodes.OK, entity = HttpEntity(tpe, bs))

  private def notFoundResponse: (StatusCodes.ClientError, String) =
    StatusCodes.NotFound -> "No avatar set"

  private def askAgentName(a: AppContext)(using
    system: org.apache.pekko.actor.typed.ActorSystem[?],
    context: ExecutionContext,
    timeout: Timeout
  ): Route = {
    // `onAskResult` receives the ask future together with the label used in its logging, and
    // applies the partial function below to the reply.
    JsonResponses.onAskResult(
      logger,
      a.sessionManager.ask[SessionManager.GetAgentNameResult](ref => SessionManager.GetAgentName(ref)),
      "get agent name",
      {
        // Only the success reply is matched here; any other result is left to
        // JsonResponses.onAskResult.
        case SessionManager.GetAgentNameSuccess(name) =>
          // An empty agent name is sent as {"name":null} rather than omitting the key, which
          // matches the nullable schema in `openApiPaths`.
          val s = Json.obj("name" -> name.fold(nullAgentName)(Json.fromString))
            .noSpaces
          complete(agentNameResponse(s))
      }
    )
  }

  private def nullAgentName: Json              = Json.Null
  private def agentNameResponse(s: String)     = jsonResponse(s)
  /**
   * Always status 200 with an `application/json` content type. Callers must pass text that is
   * already serialized JSON, because the string is not validated.
   */
  private def jsonResponse(s: String)          = HttpResponse(StatusCodes.OK, entity = HttpEntity(ContentTypes.`application/json`, s))

  /** OpenAPI path definitions for the health and agent endpoints. */
  val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/health" -> OpenApiDocs.getPath(OpenApiDocs.operation(
      "Health check",
      security = List(OpenApiDocs.securityRequirement),
      responses = OpenApiDocs.jsonResponses("Health check result", OpenApiDocs.objectSchema(
        "status" -> OpenApiDocs.stringSchema(),
        "version" -> OpenApiDocs.stringSchema(),
        "pid" -> OpenApiDocs.integerSchema("OS process id of the backend JVM"),
        "startTime" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema("ISO-8601 start time of the backend JVM process"))
      ))
    )),
    "/api/v1/agent/name" -> OpenApiDocs.getPath(OpenApiDocs.operation(
      "Get agent name",
      security = List(OpenApiDocs.securityRequirement),
      responses = OpenApiDocs.jsonResponses("Agent name", OpenApiDocs.objectSchema(
        "name" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema())
      ))
    )),
    "/api/v1/agent/avatar" -> OpenApiDocs.getPath(OpenApiDocs.operation(
      "Get agent avatar",
      security = List(OpenApiDocs.securityRequirement),
      responses = Map(
        "200" -> Response("Avatar image", Map("image/*" -> MediaType())),
        "404" -> Response("No avatar set")
      ),
      description = "Returns the agent avatar image. Content type depends on the uploaded file."
    ))
  )
}
