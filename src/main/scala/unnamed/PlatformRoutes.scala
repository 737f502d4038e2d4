/*
 * Serves the authenticated `/api/v1/platform` HTTP endpoints and publishes OpenAPI path items that
 * describe them. Each handler reads the current `Platform` settings from `ctx.platformConfigRef`,
 * which is the state shared between requests. The PUT handler is the only one that changes that
 * state: it merges a partial request over the current value, persists the supplied fields,
 * notifies `PlatformSyncActor`, and then replaces the reference. The connectivity-test and
 * services handlers build a fresh `PlatformClient` from the settings read at request time and turn
 * its `Try` result into a JSON response. The account-info handler reports a cached value, or a
 * Basic-plan default when nothing is cached.
 */
package unnamed

import HeftyConfig.Platform
import unnamed.ServiceDefinitions.Services as AppContext
import OpenApiModels.PathItem
import PlatformSyncActor.UpdateConfigCommand
import com.typesafe.scalalogging.LazyLogging
import io.circe.syntax._
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.util.concurrent.TimeUnit

/**
 * Exposes two members: `getRoute`, which is mounted into the server's routes, and
 * `openApiPathItems`, which is merged into the API document.
 */
object PlatformRoutes extends LazyLogging {

  // OpenAPI path items describing the platform endpoints
  private val openApiPaths: Map[String, PathItem] = {
    // The GET response shape, which reports only whether an API key exists. Every field is
    // required here, unlike the request schema below.
    val configSchema = OpenApiDocs.objectSchema(
      "enabled" -> OpenApiDocs.boolSchema(),
      "url" -> OpenApiDocs.stringSchema(),
      "syncIntervalMinutes" -> OpenApiDocs.intSchema(),
      "hasApiKey" -> OpenApiDocs.boolSchema()
    )
    // Every field is optional because PUT acts as a partial update: any field that is left out
    // keeps its current value.
    val configRequestBody = OpenApiDocs.requestBody(OpenApiDocs.objectSchema(
      "enabled" -> OpenApiDocs.optional(OpenApiDocs.boolSchema()),
      "url" -> OpenApiDocs.optional(OpenApiDocs.stringSchema()),
      "apiKey" -> OpenApiDocs.optional(OpenApiDocs.stringSchema()),
      "syncIntervalMinutes" -> OpenApiDocs.optional(OpenApiDocs.intSchema())
    ))
    val creditsSchema = OpenApiDocs.objectSchema(
      "creditsUsed" -> OpenApiDocs.intSchema(),
      "creditsCap" -> OpenApiDocs.intSchema()
    )
    // One usage row; the description below says `spendUnits` sums the prompt, completion and cost
    // units for that row.
    val usageRowSchema = OpenApiDocs.objectSchema(
      "endpointType" -> OpenApiDocs.enumSchema("llm_completion", "embedding", "image_generation"),
      "promptTokens" -> OpenApiDocs.longSchema(),
      "completionTokens" -> OpenApiDocs.longSchema(),
      "costUnits" -> OpenApiDocs.longSchema(),
      "spendUnits" -> OpenApiDocs.longSchema()
    )
    // The `limits` maps take arbitrary string keys with long values, so a limit key that is absent
    // is documented as meaning "no limit", not zero.
    val gatewayUsageSchema = OpenApiDocs.objectSchema(
      "user" -> OpenApiDocs.objectSchema(
        "fiveHourly" -> OpenApiDocs.arraySchema(usageRowSchema),
        "fiveDaily" -> OpenApiDocs.arraySchema(usageRowSchema)
      ),
      "keys" -> OpenApiDocs.arraySchema(OpenApiDocs.objectSchema(
        "gatewayKeyId" -> OpenApiDocs.stringSchema(),
        "monthly" -> OpenApiDocs.arraySchema(usageRowSchema)
      )),
      "limits" -> OpenApiDocs.objectSchema(
        "fiveHourly" -> OpenApiDocs.objectSchema().copy(additionalProperties = Some(OpenApiDocs.longSchema())),
        "fiveDaily" -> OpenApiDocs.objectSchema().copy(additionalProperties = Some(OpenApiDocs.longSchema()))
      )
    ).copy(description = Some("The user's LLM/embeddings usage snapshot. spendUnits is the enforced-spend basis (promptTokens + completionTokens + costUnits per row); the consumption percentage is spendUnits over the matching limits denominator \u2014 an absent limit key means no spendable limit, never zero. Omitted entirely when the plan carries no gateway profile (Basic) or the snapshot failed."))
    // The `usage` field is a free-form map from a key to a credits object (used and cap);
    // `gatewayUsage` is optional according to its description.
    val servicesSchema = OpenApiDocs.objectSchema(
      "services" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema()),
      "usage" -> OpenApiDocs.objectSchema().copy(additionalProperties = Some(creditsSchema)),
      "gatewayUsage" -> gatewayUsageSchema
    )
    val planSchema = OpenApiDocs.objectSchema(
      "slug" -> OpenApiDocs.stringSchema(),
      "name" -> OpenApiDocs.stringSchema(),
      "limits" -> OpenApiDocs.objectSchema(
        "maxConnectedAgents" -> OpenApiDocs.intSchema(),
        "maxSkills" -> OpenApiDocs.intSchema(),
        "maxKnowledgeItems" -> OpenApiDocs.intSchema(),
        "supportAvailable" -> OpenApiDocs.boolSchema(),
        "webSearchCredits" -> OpenApiDocs.intSchema(),
        "webHooksCredits" -> OpenApiDocs.intSchema()
      )
    )
    // Mirrors the JSON that `accountInfoHandler` returns, including the Basic fallback that has an
    // empty plugin list and an empty credits map.
    val accountInfoSchema = OpenApiDocs.objectSchema(
      "plan" -> planSchema,
      "purchasedPlugins" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema()),
      "credits" -> OpenApiDocs.objectSchema().copy(additionalProperties = Some(creditsSchema))
    )
    // GET endpoints remove 400 and 404 from the standard response set because they take no input.
    // The services endpoint adds 502 and 503, matching the errors that `servicesHandler` returns.
    Map(
      "/api/v1/platform/config" -> OpenApiDocs.getAndPut(
        OpenApiDocs.operation(
          "Read platform configuration",
          tags = List(OpenApiDocs.platformTag),
          responses = OpenApiDocs.jsonResponses("Platform config", configSchema) - "400" - "404",
          security = OpenApiDocs.sec,
          description = "Returns platform config with apiKey presence (not the value itself)."
        ),
        OpenApiDocs.operation(
          "Update platform configuration",
          tags = List(OpenApiDocs.platformTag),
          requestBody = Some(configRequestBody),
          responses = OpenApiDocs.jsonResponses("Platform config saved", configSchema),
          security = OpenApiDocs.sec,
          description = "Saves platform configuration and hot-reloads the sync actor."
        )
      ),
      "/api/v1/platform/test" -> OpenApiDocs.postOnly(
        OpenApiDocs.operation(
          "Test platform connectivity",
          tags = List(OpenApiDocs.platformTag),
          responses = OpenApiDocs.jsonResponses("Connection test result", OpenApiDocs.objectSchema(
            "connected" -> OpenApiDocs.boolSchema()
          )),
          security = OpenApiDocs.sec
        )
      ),
      "/api/v1/platform/services" -> OpenApiDocs.getOnly(
        OpenApiDocs.operation(
          "List platform services and credit usage",
          tags = List(OpenApiDocs.platformTag),
          responses = (OpenApiDocs.jsonResponses("Services and credit usage", servicesSchema) - "400" - "404") ++ Map(
            "502" -> OpenApiDocs.badGateway,
            "503" -> OpenApiDocs.serviceUnavailable
          ),
          security = OpenApiDocs.sec
        )
      ),
      "/api/v1/platform/account-info" -> OpenApiDocs.getOnly(
        OpenApiDocs.operation(
          "Get platform account info",
          tags = List(OpenApiDocs.platformTag),
          responses = OpenApiDocs.jsonResponses("Account info", accountInfoSchema) - "400" - "404",
          security = OpenApiDocs.sec
        )
      )
    )
  }

  /**
   * Returns the same map that was built once when the object was initialised.
   */
  def openApiPathItems: Map[String, PathItem] = openApiPaths

  /**
   * Every sub-route sits behind session authentication. The session value is ignored, so any valid
   * session may read and change the platform settings.
   */
  def getRoute(ctx: AppContext)(implicit system: ActorSystem[?], ec: scala.concurrent.ExecutionContext): Route = {
    // Being lazy, this 30-second timeout is only constructed if something in scope asks for it
    // implicitly.
    implicit lazy val timeout: Timeout = Timeout(30L, TimeUnit.SECONDS)
    pathPrefix("api" / "v1") {
      pathPrefix("platform") {
        // `concat` tries the alternatives in order. A PUT to `config` is rejected by the `get`
        // branch and then matched by the second `config` branch.
        unnamed.AuthDirectives.authenticateSession(ctx.sessionManager) { _ =>
          concat(
            path("config") { get { configJson(ctx) } },
            path("config") {
              put {
                // The body is decoded into a `PlatformConfigRequest`, with every field optional,
                // before `updateConfig` runs. Decoding failures are left to `jsonEntity`.
                JsonResponses.jsonEntity[PlatformConfigRequest] { patch => updateConfig(ctx, patch) }
              }
            },
            path("test") { post { testConnection(ctx) } },
            path("services") { get { servicesHandler(ctx) } },
            path("account-info") { get { accountInfoHandler(ctx) } }
          )
        }
      }
    }
  }

  /**
   * Answers from a cached `Option` rather than calling the platform, so this endpoint never makes
   * a network call.
   */
  private def accountInfoHandler(ctx: AppContext): Route = {
    ctx.accountInfoRef.get() match {
      case Some(h) =>
        JsonResponses.completeJson(h.asJson)
      // With nothing cached, the response describes the Basic plan with `PlanLimits.Default`, no
      // purchased plugins and an empty credits object.
      case None =>
        val json = io.circe.Json.obj(
          "plan" -> io.circe.Json.obj(
            "slug" -> io.circe.Json.fromString("basic"),
            "name" -> io.circe.Json.fromString("Basic"),
            "limits" -> PlanLimits.Default.asJson
          ),
          "purchasedPlugins" -> io.circe.Json.fromValues(List.empty),
          "credits" -> io.circe.Json.obj()
        )
        JsonResponses.completeJson(json)
    }
  }

  /**
   * Returns `hasApiKey` as a boolean so the stored key itself is never sent to clients. The
   * response also includes `submitErrorLogs`.
   */
  private def configJson(ctx: AppContext): Route = {
    val platformConfig = ctx.platformConfigRef.get()
    val json = io.circe.Json.obj(
      "enabled" -> io.circe.Json.fromBoolean(platformConfig.enabled),
      "url" -> io.circe.Json.fromString(platformConfig.url),
      "syncIntervalMinutes" -> io.circe.Json.fromInt(platformConfig.syncIntervalMinutes),
      "hasApiKey" -> io.circe.Json.fromBoolean(platformConfig.apiKey.isDefined),
      "submitErrorLogs" -> io.circe.Json.fromBoolean(platformConfig.submitErrorLogs)
    )
    JsonResponses.completeJson(json)
  }

  /**
   * Merges the request over the current settings field by field. For example, if the current url
   * is `u` and the patch holds only `enabled=false`, the result keeps `u` and only `enabled`
   * changes.
   */
  private def updateConfig(ctx: AppContext, patch: PlatformConfigRequest): Route = {
    val current = ctx.platformConfigRef.get()
    // `trustedCaPem` is always copied from the current settings, because this request type cannot
    // change it.
    val updated = Platform(
      url = patch.url.getOrElse(current.url),
      apiKey = patch.apiKey.orElse(current.apiKey),
      enabled = patch.enabled.getOrElse(current.enabled),
      syncIntervalMinutes = patch.syncIntervalMinutes.getOrElse(current.syncIntervalMinutes),
      submitErrorLogs = patch.submitErrorLogs.getOrElse(current.submitErrorLogs),
      trustedCaPem = current.trustedCaPem
    )
    // Persisting comes before the actor notification and the reference update. If saving throws,
    // the catch block returns 500 and neither the actor nor `platformConfigRef` sees the new
    // values.
    try {
      val dataDir = java.nio.file.Paths.get(ctx.config.dataDir)
      // Only the fields present in the patch are written, under the dotted `hefty.platform.*`
      // keys, so stored values for omitted fields are left untouched.
      val updates = scala.collection.mutable.Map[String, Any]()
      patch.enabled.foreach(v => updates("hefty.platform.enabled") = v)
      patch.url.foreach(v => updates("hefty.platform.url") = v)
      patch.apiKey.foreach(v => updates("hefty.platform.api-key") = v)
      patch.syncIntervalMinutes.foreach(v => updates("hefty.platform.sync-interval-minutes") = v)
      patch.submitErrorLogs.foreach(v => updates("hefty.platform.submit-error-logs") = v)
      // An empty patch skips the save but still re-sends the unchanged settings to the actor and
      // returns them.
      if (updates.nonEmpty) UserConfigStore.saveUserConfig(dataDir, updates.toMap)

      // The actor is told before the shared reference is replaced, so for a short time a
      // concurrent GET can still read the old settings.
      ctx.platformSyncActor ! UpdateConfigCommand(updated)
      ctx.platformConfigRef.set(updated)
      logger.info("Platform configuration updated")

      JsonResponses.completeJson(io.circe.Json.obj(
        "enabled" -> io.circe.Json.fromBoolean(updated.enabled),
        "url" -> io.circe.Json.fromString(updated.url),
        "syncIntervalMinutes" -> io.circe.Json.fromInt(updated.syncIntervalMinutes),
        "hasApiKey" -> io.circe.Json.fromBoolean(updated.apiKey.isDefined),
        "submitErrorLogs" -> io.circe.Json.fromBoolean(updated.submitErrorLogs)
      ))
    } catch {
      // Covers only exceptions thrown synchronously while saving, sending, setting or building the
      // response. Clients receive a generic message, and the detail goes to the log.
      case e: Exception =>
        logger.error("Failed to save platform config: {}", e.getMessage, e)
        complete(JsonResponses.errorResponse("Failed to save platform config", StatusCodes.InternalServerError))
    }
  }

  /**
   * Checks that the platform can be reached using the saved settings, not the values from any
   * pending request.
   */
  private def testConnection(ctx: AppContext): Route = {
    val platformConfig = ctx.platformConfigRef.get()
    // A blank URL or a missing key returns 503 without attempting a connection.
    if (platformConfig.url.isBlank || platformConfig.apiKey.isEmpty) {
      complete(JsonResponses.errorResponse("Platform URL and API key must be configured", StatusCodes.ServiceUnavailable))
    } else {
      // A new client is built from the snapshot read above for each request.
      val client = new PlatformClient(platformConfig)
      // Both outcomes return 200; a failed connection is reported in the body as `connected:
      // false`, not as an HTTP error status.
      client.isServicesAvailable() match {
        case scala.util.Success(_) =>
          JsonResponses.completeJson(io.circe.Json.obj("connected" -> io.circe.Json.fromBoolean(true)))
        // When the exception has no message, `Option` turns the null into the fallback text
        // "Connection failed".
        case scala.util.Failure(e) =>
          logger.debug("Platform connection test failed: {}", e.getMessage)
          JsonResponses.completeJson(io.circe.Json.obj(
            "connected" -> io.circe.Json.fromBoolean(false),
            "message" -> io.circe.Json.fromString(Option(e.getMessage).getOrElse("Connection failed"))
          ))
      }
    }
  }

  /**
   * Uses the same configuration guard as the test endpoint but checks its two conditions in the
   * opposite order; the result is the same 503.
   */
  private def servicesHandler(ctx: AppContext): Route = {
    val platformConfig = ctx.platformConfigRef.get()
    if (platformConfig.apiKey.isEmpty || platformConfig.url.isBlank)
      complete(JsonResponses.errorResponse("Platform not configured", StatusCodes.ServiceUnavailable))
    else {
      val client = new PlatformClient(platformConfig)
      // A successful fetch is encoded directly with its circe encoder.
      client.fetchServices() match {
        case scala.util.Success(services) => JsonResponses.completeJson(services.asJson)
        case scala.util.Failure(e) =>
          logger.warn("Failed to fetch services: {}", e.getMessage)
          // A failure is treated as an upstream error (502), and the exception's message is
          // included in the response body.
          complete(JsonResponses.errorResponse(s"Failed to fetch services: ${e.getMessage}", StatusCodes.BadGateway))
      }
    }
  }
}
