/*
 * Builds the Pekko HTTP route tree for the instrument REST API and the OpenAPI path descriptions
 * that document it. `routes` authenticates the session once, and each branch inside it then reads
 * from, registers with, updates or removes from `app.instrumentManager`. The list, detail and
 * timeouts reads first fetch the caller's custom role config through `resolveCustomRoleConfig` and
 * filter instruments through `app.instrumentFilter`, so callers only see what their roles allow.
 * Created or updated instruments are rendered by `instrumentJson`. Both MCP entry points,
 * `/mcp-client` and `/dynamic` with `mcp_client`, go through `configureMcpEndpoint`.
 */
package unnamed

import hefty.core.instrument.*
import hefty.core.instrument.InstrumentOrigin.given
import hefty.core.instrument.RiskLevel.given
import hefty.core.instrument.AccessMode.given
import hefty.core.instrument.Capability.given
import hefty.core.instrument.ModelHint.given
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import hefty.core.session.SessionManager
import com.typesafe.scalalogging.LazyLogging
import io.circe.*
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import scala.concurrent.{ExecutionContext, Future}
import unnamed.ServiceDefinitions.Services as AppContext
import OpenApiModels.PathItem
import JsonResponses.{completeJson as encodeResponse, errorResponse as httpErrorResponse, onAskResult, jsonEntity}

/**
 * Route handlers for the instrument REST API.
 *
 * List endpoints:
 *   GET /api/v1/instruments                 — list instruments visible to the caller
 *   GET /api/v1/instruments/mcp-endpoints   — list configured MCP endpoints
 *   GET /api/v1/instruments/timeouts        — get timeout configuration
 *
 * Detail endpoints:
 *   GET /api/v1/instruments/{name} — get instrument detail
 *
 * Create endpoints:
 *   POST /api/v1/instruments/prompt          — create prompt instrument
 *   POST /api/v1/instruments/api-endpoint    — create API endpoint instrument
 *   POST /api/v1/instruments/mcp-client      — configure MCP endpoint
 *   POST /api/v1/instruments/rss-feed        — create RSS feed instrument
 *   POST /api/v1/instruments/dynamic         — create dynamic instrument
 *
 * Update endpoints:
 *   PUT /api/v1/instruments/dynamic/{name}/prompt — update prompt instrument
 *   PUT /api/v1/instruments/timeouts              — update timeout configuration
 *
 * Delete endpoints:
 *   DELETE /api/v1/instruments/dynamic/{name}     — delete dynamic instrument
 *   DELETE /api/v1/instruments/mcp-endpoints/{id} — delete MCP endpoint and all its instruments
 */
object InstrumentRoutes extends LazyLogging:

  /** Encode an [[Instrument]] and its metadata to a JSON object; non-empty localizations are merged in. */
  private def instrumentJson(i: Instrument): Json =
    // The fixed fields are built first. Localizations are added afterwards only when at least one
    // language has content, so an instrument with no useful translations has no "localizations"
    // key at all rather than an empty object.
    val m = i.metadata
    val base = Json.obj(
      "name" -> Json.fromString(m.name),
      "category" -> Json.fromString(InstrumentCategory.asString(m.category)),
      "description" -> Json.fromString(m.description),
      "origin" -> i.origin.asJson,
      "riskLevel" -> i.riskLevel.asJson,
      "capabilities" -> i.descriptor.capabilities.asJson,
      "accessMode" -> m.accessMode.asJson,
      "sideEffects" -> m.sideEffects.asJson,
      "defaultTimeoutMs" -> Json.fromLong(m.defaultTimeoutMs),
      "maxTimeoutMs" -> Json.fromLong(m.maxTimeoutMs),
      "keywords" -> m.keywords.asJson,
    )
    // Each language's strings are encoded on their own, and a language is dropped when its
    // encoding is an empty JSON object. For example, {en -> {}, de -> {name: "X"}} keeps only de.
    // An encoding that is not an object has `asObject` None, so it is kept.
    val localizations = m.localizations.toList
      .map((lang, strings) => lang -> strings.asJson)
      .filterNot((_, json) => json.asObject.exists(_.isEmpty))
    // `deepMerge` adds the key to `base`; because `base` has no "localizations" field, nothing in
    // it is overwritten.
    localizations match
      case Nil => base
      case fields => base.deepMerge(Json.obj("localizations" -> Json.fromFields(fields)))

  // ── Timeout config codecs ──────────────────────────────────────────────

  private given Encoder[InstrumentTimeoutConfig.Entry] = Encoder.derived
  private given Decoder[InstrumentTimeoutConfig.Entry] = Decoder.derived

  /**
   * The encoder is hand-written so the response carries only overrides, globalDefault and
   * actionTimeoutBufferMs; other fields such as `userOverrideNames` are not serialised. It always
   * produces a JSON object, which the GET timeouts handler relies on when it adds "instruments".
   */
  private given Encoder[InstrumentTimeoutConfig] = Encoder.instance { c =>
    Json.obj(
      "overrides" -> c.overrides.asJson,
      "globalDefault" -> c.globalDefault.asJson,
      "actionTimeoutBufferMs" -> Json.fromLong(c.actionTimeoutBufferMs),
    )
  }

  // ── Request types ─────────────────────────────────────────────────────

  /**
   * Request body for replacing the per-instrument timeout overrides.
   */
  final case class TimeoutOverridesRequest(
    overrides: Map[String, InstrumentTimeoutConfig.Entry],
  )

  /**
   * A derived decoder requires an "overrides" object whose values decode as timeout entries; any
   * other body is rejected before the PUT handler runs.
   */
  object TimeoutOverridesRequest:
    given Decoder[TimeoutOverridesRequest] = Decoder.derived

  /**
   * Request body for creating a dynamic instrument; `config` holds the source-specific settings.
   */
  final case class DynamicInstrumentRequest(
    name: Option[String],
    description: Option[String],
    sourceType: String,
    config: Json,
  )

  /**
   * `name` and `description` are Options, so the derived decoder accepts bodies without them.
   * `sourceType` and `config` must be present, and `config` may be any JSON, which is checked
   * later per source type.
   */
  object DynamicInstrumentRequest:
    given Decoder[DynamicInstrumentRequest] = Decoder.derived

  /**
   * Request body for updating an existing prompt instrument.
   */
  final case class PromptInstrumentUpdateRequest(
    description: String,
    promptTemplate: String,
    maxTokens: Int,
    parseAsJson: Boolean,
    modelHint: ModelHint,
    riskLevel: RiskLevel,
  )

  /**
   * Every field is non-optional, so a PUT body must supply the whole editable set. A partial
   * update is not possible through this decoder.
   */
  object PromptInstrumentUpdateRequest:
    given Decoder[PromptInstrumentUpdateRequest] = Decoder.derived

  // ── OpenAPI path documentation ──────────────────────────────────────

  val openApiPaths: Map[String, PathItem] =
    // One shared schema describes an instrument entry in the list response, so the listing
    // documentation is defined in a single place.
    val instrumentSchema = OpenApiDocs.objectSchema(
      "name" -> OpenApiDocs.stringSchema(),
      "category" -> OpenApiDocs.stringSchema(),
      "description" -> OpenApiDocs.stringSchema(),
      "accessMode" -> OpenApiDocs.stringSchema(),
      "origin" -> OpenApiDocs.stringSchema(),
      "sideEffects" -> OpenApiDocs.stringListSchema(),
      "defaultTimeoutMs" -> OpenApiDocs.integerSchema(),
      "maxTimeoutMs" -> OpenApiDocs.integerSchema(),
      "keywords" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema()),
      "localizations" -> OpenApiDocs.nullable(
        OpenApiDocs.objectSchema().copy(additionalProperties = Some(OpenApiDocs.objectSchema(
          "name" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema()),
          "description" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema()),
        ))),
      ),
    )
    // Keys are paths, so each path can appear only once. That is why GET and PUT on /timeouts
    // share a single `getPutItem` entry. Response sets start from the shared helpers and remove
    // codes that a handler cannot return (for example, the list drops "400" and "404"). The POSTs
    // that depend on an optional service add "503" or "502".
    Map(
      "/api/v1/instruments" -> OpenApiDocs.getItem(OpenApiDocs.operation(
        "List all instruments",
        List(OpenApiDocs.instrumentsTag),
        OpenApiDocs.jsonResponses("Instrument list", OpenApiDocs.arraySchema(instrumentSchema)) - "400" - "404",
        List(OpenApiDocs.authHeader),
        OpenApiDocs.sec,
      )),
      "/api/v1/instruments/{name}" -> OpenApiDocs.getItem(OpenApiDocs.operation(
        "Get instrument detail",
        List(OpenApiDocs.instrumentsTag),
        OpenApiDocs.jsonResponses("Instrument detail", OpenApiDocs.objectSchema()) ++
          Map("404" -> OpenApiDocs.notFoundResponse),
        List(OpenApiDocs.pathParam("name", "Instrument name"), OpenApiDocs.authHeader),
        OpenApiDocs.sec,
      )),
      "/api/v1/instruments/prompt" -> OpenApiDocs.postItem(OpenApiDocs.operation(
        "Create prompt instrument",
        List(OpenApiDocs.instrumentsTag),
        OpenApiDocs.createResponses - "404",
        List(OpenApiDocs.authHeader),
        OpenApiDocs.sec,
        requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema())),
      )),
      "/api/v1/instruments/api-endpoint" -> OpenApiDocs.postItem(OpenApiDocs.operation(
        "Create API endpoint instrument",
        List(OpenApiDocs.instrumentsTag),
        (OpenApiDocs.createResponses - "404") ++ Map("503" -> OpenApiDocs.serviceUnavailableResponse),
        List(OpenApiDocs.authHeader),
        OpenApiDocs.sec,
        requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema())),
      )),
      "/api/v1/instruments/mcp-client" -> OpenApiDocs.postItem(OpenApiDocs.operation(
        "Configure MCP endpoint",
        List(OpenApiDocs.instrumentsTag),
        (OpenApiDocs.createResponses - "404") ++ Map(
          "503" -> OpenApiDocs.serviceUnavailableResponse,
          "502" -> OpenApiDocs.errorApiResponse("MCP endpoint unreachable"),
        ),
        List(OpenApiDocs.authHeader),
        OpenApiDocs.sec,
        requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema())),
      )),
      "/api/v1/instruments/mcp-endpoints" -> OpenApiDocs.getItem(OpenApiDocs.operation(
        "List configured MCP endpoints",
        List(OpenApiDocs.instrumentsTag),
        OpenApiDocs.jsonResponses(
          "MCP endpoint list",
          OpenApiDocs.objectSchema("items" -> OpenApiDocs.arraySchema(OpenApiDocs.objectSchema())),
        ) - "400" - "404",
        List(OpenApiDocs.authHeader),
        OpenApiDocs.sec,
      )),
      "/api/v1/instruments/mcp-endpoints/{id}" -> OpenApiDocs.deleteItem(OpenApiDocs.operation(
        "Delete MCP endpoint and all its instruments",
        List(OpenApiDocs.instrumentsTag),
        OpenApiDocs.deleteResponses ++ Map("404" -> OpenApiDocs.notFoundResponse),
        List(OpenApiDocs.pathParam("id", "MCP endpoint id"), OpenApiDocs.authHeader),
        OpenApiDocs.sec,
      )),
      "/api/v1/instruments/rss-feed" -> OpenApiDocs.postItem(OpenApiDocs.operation(
        "Create RSS feed instrument",
        List(OpenApiDocs.instrumentsTag),
        OpenApiDocs.createResponses - "404",
        List(OpenApiDocs.authHeader),
        OpenApiDocs.sec,
        requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema())),
      )),
      "/api/v1/instruments/dynamic/{name}" -> OpenApiDocs.deleteItem(OpenApiDocs.operation(
        "Delete dynamic instrument",
        List(OpenApiDocs.instrumentsTag),
        OpenApiDocs.deleteResponses ++ Map("404" -> OpenApiDocs.notFoundResponse),
        List(OpenApiDocs.pathParam("name", "Dynamic instrument name"), OpenApiDocs.authHeader),
        OpenApiDocs.sec,
      )),
      "/api/v1/instruments/dynamic" -> OpenApiDocs.postItem(OpenApiDocs.operation(
        "Create dynamic instrument",
        List(OpenApiDocs.instrumentsTag),
        (OpenApiDocs.createResponses - "404") ++ Map(
          "503" -> OpenApiDocs.serviceUnavailableResponse,
          "502" -> OpenApiDocs.errorApiResponse("MCP endpoint unreachable"),
        ),
        List(OpenApiDocs.authHeader),
        OpenApiDocs.sec,
        requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema())),
      )),
      "/api/v1/instruments/timeouts" -> OpenApiDocs.getPutItem(
        OpenApiDocs.operation(
          "Get timeout configuration",
          List(OpenApiDocs.instrumentsTag),
          OpenApiDocs.jsonResponses("Timeout configuration", OpenApiDocs.objectSchema()) - "400" - "404",
          List(OpenApiDocs.authHeader),
          OpenApiDocs.sec,
        ),
        OpenApiDocs.operation(
          "Update timeout configuration",
          List(OpenApiDocs.instrumentsTag),
          OpenApiDocs.jsonResponses("Timeout configuration updated", OpenApiDocs.objectSchema()),
          List(OpenApiDocs.authHeader),
          OpenApiDocs.sec,
          requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema())),
        ),
      ),
    )

  // ── Top-level directive ───────────────────────────────────────────────

  /**
   * Create the route tree for all instrument endpoints; every route requires an authenticated caller.
   */
  def routes(app: AppContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // The 30-second timeout is the given used by the authentication ask and, through
    // `resolveCustomRoleConfig`, by each role lookup inside these routes.
    given timeout: Timeout = Timeout(30, TimeUnit.SECONDS)
    pathPrefix("api" / "v1") {
      pathPrefix("instruments") {
        // Authentication wraps every branch, so unauthenticated requests never reach an instrument
        // handler. The resulting `auth` supplies the identity's roles and public key for the
        // visibility checks below.
        AuthDirectives.authenticateSession(app.sessionManager)(using system, timeout) { auth =>
          // `concat` tries branches in order, and a branch that matches the path but rejects the
          // method lets later branches try. The catch-all `path(Segment)` is last, so GET on a
          // fixed name such as "prompt" falls through to the detail lookup for an instrument named
          // "prompt". New fixed segments must go before it.
          concat(
            // ── Create prompt instrument ──────────────────────────────────
            path("prompt") {
              post {
                // The body is decoded straight into the full prompt config. Unlike the `/dynamic`
                // `custom_prompt` path, no id, name or schema defaults are filled in here.
                jsonEntity[PromptInstrumentConfig] { config =>
                  // Registration is synchronous and returns an Either. A Left becomes an error
                  // response with `httpErrorResponse`'s default status, and its message is logged
                  // and returned to the caller.
                  app.instrumentManager.registerPromptInstrument(config) match
                    case Right(instrument) =>
                      logger.info("Created prompt instrument: {}", instrument.name)
                      encodeResponse(instrumentJson(instrument), StatusCodes.Created)
                    case Left(e) =>
                      logger.warn("Failed to create prompt instrument: {}", e.message)
                      complete(httpErrorResponse(e.message))
                }
              }
            },

            // ── Create API endpoint instrument ────────────────────────────
            path("api-endpoint") {
              post {
                // The optional HTTP client is checked before the body is decoded, so a server
                // without one answers 503 whatever was sent.
                app.httpClient match
                  case None =>
                    complete(httpErrorResponse("HTTP client not available", StatusCodes.ServiceUnavailable))
                  case Some(httpClient) =>
                    jsonEntity[ApiEndpointConfig] { config =>
                      app.instrumentManager.registerApiEndpoint(config, httpClient) match
                        case Right(instrument) =>
                          logger.info("Created API endpoint instrument: {}", instrument.name)
                          encodeResponse(instrumentJson(instrument), StatusCodes.Created)
                        case Left(e) =>
                          logger.warn("Failed to create API endpoint instrument: {}", e.message)
                          complete(httpErrorResponse(e.message))
                    }
              }
            },

            // ── Configure MCP endpoint ─────────────────────────────────────
            path("mcp-client") {
              post {
                // Without a client factory the request is refused with 503 before the body is
                // read, as with the HTTP client above.
                app.mcpClientFactory match
                  case None =>
                    complete(httpErrorResponse("MCP client factory not available", StatusCodes.ServiceUnavailable))
                  case Some(factory) =>
                    jsonEntity[Json] { json =>
                      // The body is taken as raw JSON and validated by `McpEndpoint.parse`. Its
                      // error text is prefixed and returned with `httpErrorResponse`'s default
                      // status.
                      McpEndpoint.parse(json) match
                        case Left(error) =>
                          complete(httpErrorResponse(s"Invalid MCP client config: $error"))
                        case Right(endpoint) =>
                          configureMcpEndpoint(app, endpoint, factory)
                    }
              }
            },

            // ── List configured MCP endpoints ───────────────────────────
            path("mcp-endpoints") {
              get {
                // Each configured endpoint is encoded with its own encoder, and the list is
                // wrapped in an "items" object, matching the instrument list's response shape.
                val items = app.instrumentManager.listMcpEndpoints().map(_.asJson)
                encodeResponse(Json.obj("items" -> Json.arr(items*)))
              }
            },

            // ── Delete MCP endpoint and all its instruments ──────────────
            path("mcp-endpoints" / Segment) { id =>
              delete {
                // `removeMcpEndpoint` reports whether anything was removed: true gives 204 with no
                // body, and false gives 404 naming the id.
                if app.instrumentManager.removeMcpEndpoint(id) then
                  logger.info("Deleted MCP endpoint: {}", id)
                  complete(StatusCodes.NoContent)
                else complete(httpErrorResponse(s"MCP endpoint not found: $id", StatusCodes.NotFound))
              }
            },

            // ── Create RSS feed instrument ────────────────────────────
            path("rss-feed") {
              post {
                jsonEntity[RssFeedConfig] { config =>
                  app.instrumentManager.registerRssFeedInstrument(config) match
                    case Right(instrument) =>
                      logger.info("Created RSS feed instrument: {}", instrument.name)
                      encodeResponse(instrumentJson(instrument), StatusCodes.Created)
                    case Left(e) =>
                      logger.warn("Failed to create RSS feed instrument: {}", e.message)
                      complete(httpErrorResponse(e.message))
                }
              }
            },

            // ── Delete dynamic instrument ────────────────────────────────
            path("dynamic" / Segment) { name =>
              delete {
                // Instruments that belong to an MCP endpoint cannot be deleted one by one. The
                // request is refused with 400 and the message points at the endpoint's own DELETE
                // URL.
                app.instrumentManager.mcpEndpointIdForInstrument(name) match
                  case Some(endpointId) =>
                    complete(httpErrorResponse(
                      s"MCP instruments are managed by their endpoint — delete endpoint '$endpointId' via " +
                        s"DELETE /api/v1/instruments/mcp-endpoints/$endpointId",
                      StatusCodes.BadRequest,
                    ))
                  case None =>
                    // `unregister` returns false both for unknown names and for instruments it
                    // will not remove, so both cases get the same 404 message.
                    if app.instrumentManager.unregister(name) then
                      logger.info("Deleted dynamic instrument: {}", name)
                      complete(StatusCodes.NoContent)
                    else complete(httpErrorResponse(s"Instrument not found or not dynamic: $name", StatusCodes.NotFound))
              }
            },

            // ── Update prompt instrument ─────────────────────────────────
            path("dynamic" / Segment / "prompt") { name =>
              put {
                // The existing prompt config is looked up before the body is decoded, so a name
                // that is not a prompt instrument yields 404 even for a malformed body.
                app.instrumentManager.getPromptConfig(name) match
                  case None =>
                    complete(httpErrorResponse(s"Prompt instrument not found: $name", StatusCodes.NotFound))
                  case Some(existing) =>
                    jsonEntity[PromptInstrumentUpdateRequest] { update =>
                      // The input schema is rebuilt from the new template so its placeholders and
                      // the schema stay in step. It cannot be set directly in the update body.
                      val inputSchema = PlaceholderSchema.buildSchema(update.promptTemplate)
                      // The arguments are positional and must follow the config's parameter order.
                      // The id, name and output schema are carried over from the existing config,
                      // and everything else comes from the request.
                      val updated = PromptInstrumentConfig(
                        existing.id,
                        existing.name,
                        update.description,
                        update.promptTemplate,
                        inputSchema,
                        existing.outputSchema,
                        update.modelHint,
                        update.riskLevel,
                        update.maxTokens,
                        update.parseAsJson,
                      )
                      app.instrumentManager.updatePromptInstrument(name, updated) match
                        case Right(instrument) =>
                          logger.info("Updated prompt instrument: {}", name)
                          // The response appends the config that was sent for update, not one
                          // re-read from the manager, under "promptConfig".
                          encodeResponse(instrumentJson(instrument).deepMerge(Json.obj("promptConfig" -> updated.asJson)))
                        case Left(e) =>
                          logger.warn("Failed to update prompt instrument {}: {}", name, e.message)
                          complete(httpErrorResponse(e.message))
                    }
              }
            },

            // ── Create dynamic instrument (generic) ──────────────────────
            path("dynamic") {
              post {
                jsonEntity[DynamicInstrumentRequest] { req =>
                  // The name is trimmed, and a blank result counts as absent. For example, "  "
                  // becomes None and " feed " becomes "feed".
                  val name = req.name.map(_.trim).filter(_.nonEmpty)
                  val description = req.description.getOrElse("")
                  // Only `mcp_client` may omit a name, because its branch never reads it. This
                  // check is what makes the later `name.get` calls safe, and it also means an
                  // unknown source type sent without a name gets this "'name' is required" error
                  // rather than "Unknown dynamic instrument type".
                  if req.sourceType != "mcp_client" && name.isEmpty then
                    complete(httpErrorResponse(
                      s"'name' is required for ${req.sourceType} dynamic instruments",
                      StatusCodes.BadRequest,
                    ))
                  else
                    req.sourceType match
                      case "api_endpoint" =>
                        app.httpClient match
                          case None =>
                            complete(httpErrorResponse("HTTP client not available", StatusCodes.ServiceUnavailable))
                          case Some(httpClient) =>
                            // Request fields override the supplied config
                            val merged = req.config.deepMerge(Json.obj(
                              "id" -> Json.fromString(name.get),
                              "name" -> Json.fromString(name.get),
                              "description" -> Json.fromString(description),
                              "secretRefs" -> Json.arr(),
                              "riskLevel" -> Json.fromString("NetworkWrite"),
                            ))
                            // Decoding happens after the merge, so fields missing from `config`
                            // surface as a decode failure message. Because the request values are
                            // merged last, a config cannot change the id, name, description,
                            // secretRefs or the "NetworkWrite" risk level.
                            Decoder[ApiEndpointConfig].decodeJson(merged) match
                              case Right(config) =>
                                app.instrumentManager.registerApiEndpoint(config, httpClient) match
                                  case Right(instrument) =>
                                    logger.info("Created API endpoint instrument via /dynamic: {}", instrument.name)
                                    encodeResponse(instrumentJson(instrument), StatusCodes.Created)
                                  case Left(e) =>
                                    complete(httpErrorResponse(e.message))
                              case Left(failure) =>
                                complete(httpErrorResponse(s"Invalid API endpoint config: ${failure.getMessage}"))

                      // The merge runs the opposite way from `api_endpoint`: the defaults come
                      // first and `req.config` is merged over them, so a config with its own "id"
                      // or "riskLevel" replaces the name-derived id or "NetworkRead".
                      case "rss_feed" =>
                        // The supplied config overrides these defaults
                        val merged = Json.obj(
                          "id" -> Json.fromString(name.get),
                          "name" -> Json.fromString(name.get),
                          "description" -> Json.fromString(description),
                          "riskLevel" -> Json.fromString("NetworkRead"),
                        ).deepMerge(req.config)
                        // A decode failure after merging is reported with the decoder's message
                        // under an "Invalid RSS feed config" prefix.
                        Decoder[RssFeedConfig].decodeJson(merged) match
                          case Right(config) =>
                            app.instrumentManager.registerRssFeedInstrument(config) match
                              case Right(instrument) =>
                                logger.info("Created RSS feed instrument via /dynamic: {}", instrument.name)
                                encodeResponse(instrumentJson(instrument), StatusCodes.Created)
                              case Left(e) =>
                                complete(httpErrorResponse(e.message))
                          case Left(failure) =>
                            complete(httpErrorResponse(s"Invalid RSS feed config: ${failure.getMessage}"))

                      // This branch ignores `name` and `description` and behaves like
                      // `/mcp-client`, with `req.config` as the endpoint JSON.
                      case "mcp_client" =>
                        app.mcpClientFactory match
                          case None =>
                            complete(httpErrorResponse("MCP client factory not available", StatusCodes.ServiceUnavailable))
                          case Some(factory) =>
                            McpEndpoint.parse(req.config) match
                              case Left(error) =>
                                complete(httpErrorResponse(s"Invalid MCP client config: $error"))
                              case Right(endpoint) =>
                                configureMcpEndpoint(app, endpoint, factory)

                      case "custom_prompt" =>
                        // A missing or non-string "promptTemplate" falls back to "", so schema
                        // building still runs. The decoder below then reports the missing
                        // template.
                        val template = req.config.hcursor.get[String]("promptTemplate").getOrElse("")
                        // The derived input schema is only a default, since `req.config` is merged
                        // over it and may supply its own "inputSchema", "outputSchema" or
                        // "riskLevel".
                        val inputSchema = PlaceholderSchema.buildSchema(template)
                        // The supplied config overrides these defaults
                        val merged = Json.obj(
                          "id" -> Json.fromString(name.get),
                          "name" -> Json.fromString(name.get),
                          "description" -> Json.fromString(description),
                          "inputSchema" -> inputSchema,
                          "outputSchema" -> Json.obj(
                            "type" -> Json.fromString("string"),
                            "description" -> Json.fromString("Prompt response"),
                          ),
                          "riskLevel" -> Json.fromString("LocalWrite"),
                        ).deepMerge(req.config)
                        Decoder[PromptInstrumentConfig].decodeJson(merged) match
                          case Right(config) =>
                            app.instrumentManager.registerPromptInstrument(config) match
                              case Right(instrument) =>
                                logger.info("Created prompt instrument via /dynamic: {}", instrument.name)
                                encodeResponse(instrumentJson(instrument), StatusCodes.Created)
                              case Left(e) =>
                                complete(httpErrorResponse(e.message))
                          case Left(failure) =>
                            complete(httpErrorResponse(s"Invalid prompt instrument config: ${failure.getMessage}"))

                      // This branch is reached only for unrecognised types that came with a
                      // non-blank name, because nameless ones were already rejected above.
                      case other =>
                        complete(httpErrorResponse(s"Unknown dynamic instrument type: $other", StatusCodes.BadRequest))
                }
              }
            },

            // ── Timeout configuration ──────────────────────────────
            path("timeouts") {
              // GET and PUT share this path; other methods reject and fall through the outer
              // `concat`.
              concat(
                get {
                  // `resolveCustomRoleConfig` recovers every failure to None, so `onSuccess`
                  // always proceeds. A failed lookup only drops the custom role config.
                  onSuccess(resolveCustomRoleConfig(app, auth.identity.publicKey)) { customRoleConfig =>
                    val config = app.instrumentManager.timeoutConfig
                    // Only instruments the caller may see get a timeout entry, using the same
                    // filter as the instrument list.
                    val entries = app.instrumentFilter.filterInstruments(
                      app.instrumentManager.allInstruments,
                      auth.identity.roles,
                      customRoleConfig,
                    ).map { instrument =>
                      val metadata = instrument.metadata
                      // Origin key used to look up origin-wide timeout overrides
                      val originKey: Option[String] = instrument.origin match
                        case InstrumentOrigin.Dynamic(DynamicSource.CustomPrompt(_)) => Some("_prompt")
                        case InstrumentOrigin.Dynamic(DynamicSource.McpClient(_, _)) => Some("_mcp_client")
                        case InstrumentOrigin.Dynamic(DynamicSource.RssFeed(_)) => Some("_rss_feed")
                        case InstrumentOrigin.PlatformService(_) => Some("_platform_service")
                        case _ => None
                      // `resolveMax` combines the per-name override, the instrument's metadata and
                      // any origin-wide override into one effective limit, which is reported next
                      // to the hard-coded `maxTimeoutMs`.
                      val effectiveMax = config.resolveMax(instrument.name, metadata, originKey)
                      // `hasOverride` reflects only names the PUT recorded as user overrides, and
                      // that set never contains the default key.
                      val hasOverride = config.userOverrideNames.contains(instrument.name)
                      Json.obj(
                        "name" -> Json.fromString(instrument.name),
                        "category" -> Json.fromString(InstrumentCategory.asString(metadata.category)),
                        "hardcodedMaxMs" -> Json.fromLong(metadata.maxTimeoutMs),
                        "effectiveMaxMs" -> Json.fromLong(effectiveMax),
                        "hasOverride" -> Json.fromBoolean(hasOverride),
                      )
                    }
                    val instruments = Json.arr(entries*)
                    // The local encoder always yields an object, so "instruments" is always added.
                    // The `getOrElse` fallback only keeps the expression total.
                    val body = config.asJson.asObject
                      .map(_.add("instruments", instruments))
                      .map(_.asJson)
                      .getOrElse(config.asJson)
                    encodeResponse(body)
                  }
                },
                put {
                  jsonEntity[TimeoutOverridesRequest] { request =>
                    // The try covers persisting and applying the new config. Any exception becomes
                    // a 500 whose body omits the exception text, which is logged instead.
                    try
                      val current = app.instrumentManager.timeoutConfig
                      // The default key is removed from the recorded names so a global default
                      // entry is not reported as an instrument override.
                      val userOverrideNames = request.overrides.keySet - InstrumentTimeoutConfig.DefaultKey
                      // The overrides are replaced wholesale, not merged, so an instrument left
                      // out of the request loses its previous override.
                      val updated = current.copy(overrides = request.overrides, userOverrideNames = userOverrideNames)
                      // Saving happens before the in-memory update, so if writing under `dataDir`
                      // throws, the running config stays as it was.
                      TimeoutOverridesStore.save(
                        Paths.get(app.config.dataDir),
                        InstrumentTimeoutConfig.toConfigMap(request.overrides),
                      )
                      app.instrumentManager.updateTimeoutConfig(updated)
                      logger.info("Updated instrument timeout config: {} overrides", request.overrides.size)
                      // The PUT response uses the timeout encoder alone and, unlike GET, carries
                      // no per-instrument "instruments" list.
                      encodeResponse(updated)
                    catch
                      case e: Exception =>
                        logger.error("Failed to update timeout config: {}", e.getMessage, e)
                        complete(httpErrorResponse("Failed to update timeout config", StatusCodes.InternalServerError))
                  }
                },
              )
            },

            // ── List all instruments ───────────────────────────────────────
            pathEndOrSingleSlash {
              get {
                // The list shows only instruments the caller's roles and optional custom role
                // config allow, in the order the filter returns them.
                onSuccess(resolveCustomRoleConfig(app, auth.identity.publicKey)) { customRoleConfig =>
                  val visible = app.instrumentFilter.filterInstruments(
                    app.instrumentManager.allInstruments,
                    auth.identity.roles,
                    customRoleConfig,
                  )
                  encodeResponse(Json.obj("items" -> Json.arr(visible.map(instrumentJson)*)))
                }
              }
            },

            // ── Detail endpoint ──────────────────────────────────────────
            path(Segment) { name =>
              get {
                onSuccess(resolveCustomRoleConfig(app, auth.identity.publicKey)) { customRoleConfig =>
                  // An unknown name and a hidden instrument produce the same 404 body, so the
                  // response does not reveal whether the name exists.
                  app.instrumentManager.get(name) match
                    case Some(instrument) =>
                      // The category passes through `toString`, while `instrumentJson` uses
                      // `InstrumentCategory.asString`, and the origin passes as the filter's own
                      // label.
                      val allowed = app.instrumentFilter.isInstrumentAllowed(
                        instrument.name,
                        instrument.riskLevel,
                        auth.identity.roles,
                        customRoleConfig,
                        Some(instrument.metadata.category.toString),
                        Some(RoleBasedInstrumentFilter.originLabel(instrument.origin)),
                      )
                      if allowed then
                        val base = instrumentJson(instrument)
                        // Prompt instruments add their stored config under "promptConfig", so the
                        // detail view carries everything a later PUT to `/dynamic/{name}/prompt`
                        // needs.
                        val body = app.instrumentManager.getPromptConfig(name) match
                          case Some(promptConfig) => base.deepMerge(Json.obj("promptConfig" -> promptConfig.asJson))
                          case None => base
                        encodeResponse(body)
                      // Instruments the caller may not see are reported as missing
                      else complete(httpErrorResponse(s"Instrument not found: $name", StatusCodes.NotFound))
                    case None =>
                      complete(httpErrorResponse(s"Instrument not found: $name", StatusCodes.NotFound))
                }
              }
            },
          )
        }
      }
    }

  // ── Helpers ─────────────────────────────────────────────────────────

  /** Look up the caller's custom role config; any failure yields `None`. */
  private def resolveCustomRoleConfig(app: AppContext, publicKey: String)(using
    system: ActorSystem[?],
    ec: ExecutionContext,
    timeout: Timeout,
  ): Future[Option[CustomRoleConfig]] =
    // The session manager is asked for the user's roles by public key, bounded by the caller's
    // given timeout.
    app.sessionManager
      .ask(SessionManager.GetUserRoles(publicKey, _))
      .map {
        // Only a success reply yields a custom role config, which is itself optional. Any other
        // reply type maps to None.
        case SessionManager.GetUserRolesSuccess(_, customRoleConfig, _) => customRoleConfig
        case _ => None
      }
      .recover { case e =>
        // The debug log keeps only the first 8 characters of the public key, and the warn log
        // carries no identifier, so full keys are not written at either level.
        logger.debug("Failed to resolve custom role config for user [publicKeyPrefix={}, error={}]", publicKey.take(8), e.getMessage)
        logger.warn("Failed to resolve custom role config for user")
        None
      }

  /** Register an MCP endpoint, connecting through the given client factory. */
  private def configureMcpEndpoint(
    app: AppContext,
    endpoint: McpEndpoint,
    factory: McpEndpoint => Future[McpClient],
  )(using ExecutionContext): Route =
    // `onAskResult` waits for the Future from `registerMcpEndpoint`, which connects through the
    // factory. The label names the operation for its logging, and the function below handles the
    // completed Either.
    onAskResult(
      logger,
      app.instrumentManager.registerMcpEndpoint(endpoint, factory),
      "configure MCP endpoint",
    ) {
      case Right(status) =>
        logger.info("Configured MCP endpoint: {} ({} tool(s))", status.endpointId, status.tools.size)
        // The returned status, including the endpoint id and its discovered tools, is sent back
        // with 201.
        encodeResponse(status, StatusCodes.Created)
      case Left(e) =>
        logger.warn("Failed to configure MCP endpoint: {}", e.message)
        // A registration failure is reported as 502, matching the "MCP endpoint unreachable"
        // response in `openApiPaths`, rather than the default error status.
        complete(httpErrorResponse(e.message, StatusCodes.BadGateway))
    }
