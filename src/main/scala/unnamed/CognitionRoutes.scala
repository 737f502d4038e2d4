/*
 * Serves the authenticated endpoints under api/v1/system: version, health, the model-provider
 * snapshot, switching the text model, reading and saving cognition settings, and probing or
 * listing models at a provider URL before it is saved. Every route first passes session
 * authentication, and the routes that change state or contact a provider also pass admin
 * authentication. Most handlers rebuild settings from the data directory merged with the Typesafe
 * config on each request, so saved changes show up at once. Saves write the user config and then
 * rebuild the cognition provider through the context. Status combines a time-bounded model-manager
 * ping with per-provider availability from the health tracker.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext

import com.typesafe.scalalogging.LazyLogging
import io.circe.{Decoder, Json}
import io.circe.syntax.*
import io.circe.generic.semiauto.deriveDecoder
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.net.{HttpURLConnection, URI}
import java.nio.file.Paths
import java.util.concurrent.{TimeUnit, TimeoutException}
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration.*
import scala.util.{Failure, Success}

import CognitionSettingsCodec.given
import ProviderHealthTracker.{HealthStatus, Key, ProviderKind}

/** HTTP routes under /api/v1/system: version, status, model providers and cognition configuration. */
object CognitionRoutes extends LazyLogging:

  /**
   * Body of the text-model PUT. The derived decoder accepts any string, so blank names are
   * rejected later in updateTextModel.
   */
  case class TextModelRequest(model: String)

  object TextModelRequest:
    given Decoder[TextModelRequest] = deriveDecoder

  /**
   * Shared body of cognition-test and cognition-models. backend is looked up as a catalog id to
   * choose the Ollama or OpenAI-compatible path, and apiKey defaults to None when the field is
   * absent.
   */
  case class CognitionConnectionRequest(backend: String, baseUrl: String, apiKey: Option[String] = None)

  object CognitionConnectionRequest:
    given Decoder[CognitionConnectionRequest] = deriveDecoder

  /**
   * OpenAPI path items keyed by URL, built once when the object initialises. Subtracting "400" and
   * "404" drops those responses from the input-less GET endpoints, and models adds 503 because its
   * handler answers ServiceUnavailable when there is no model manager.
   */
  private val openApiPaths: Map[String, OpenApiModels.PathItem] =
    import OpenApiDocs.*
    // Mirrors the keys systemStatus emits. providerStatus appears only when a model manager
    // exists, while both provider arrays are always merged in.
    val statusSchema = objectSchema(
      "version"             -> stringSchema(),
      "knowledgeReady"      -> booleanSchema(),
      "modelsReady"         -> booleanSchema(),
      "cognitionConfigured" -> booleanSchema(),
      "cognitionStatus"     -> stringSchema(),
      "providerStatus"      -> objectSchema(),
      "llmProviders"        -> arraySchema(objectSchema()),
      "embeddingProviders"  -> arraySchema(objectSchema()),
    )
    Map(
      "/api/v1/system/version" -> getPath(
        operation(
          "Get application version",
          List(systemTag),
          jsonResponses("Application version", objectSchema("version" -> stringSchema())) - "400" - "404",
          List(jsonContent),
          sec,
        )
      ),
      "/api/v1/system/status" -> getPath(
        operation(
          "Get system status",
          List(systemTag),
          jsonResponses("System status", statusSchema) - "400" - "404",
          List(jsonContent),
          sec,
        )
      ),
      "/api/v1/system/models" -> getPath(
        operation(
          "Get model provider status",
          List(systemTag),
          jsonResponses("Provider status", objectSchema()) - "400" - "404" + ("503" -> serviceUnavailable),
          List(jsonContent),
          sec,
        )
      ),
      "/api/v1/system/text-model" -> putPath(
        operation(
          "Set active text model",
          List(adminTag),
          jsonResponses("Model updated", objectSchema("model" -> stringSchema())),
          List(jsonContent),
          sec,
          "Requires Admin or Owner role.",
          requestBody = Some(jsonBody(objectSchema("model" -> stringSchema()))),
        )
      ),
      "/api/v1/system/cognition-config" -> getPutPath(
        operation(
          "Get cognition configuration",
          List(systemTag),
          jsonResponses("Cognition configuration", objectSchema()),
          List(jsonContent),
          sec,
        ),
        operation(
          "Save cognition configuration",
          List(adminTag),
          jsonResponses("Cognition config saved", objectSchema()),
          List(jsonContent),
          sec,
          "Requires Admin or Owner role.",
          requestBody = Some(jsonBody(objectSchema())),
        ),
      ),
      "/api/v1/system/test-connection" -> postPath(
        operation(
          "Test model provider connection",
          List(adminTag),
          jsonResponses(
            "Connection test result",
            objectSchema("available" -> booleanSchema(), "error" -> nullable(stringSchema())),
          ),
          List(jsonContent),
          sec,
          "Requires Admin or Owner role.",
        )
      ),
      "/api/v1/system/cognition-test" -> postPath(
        operation(
          "Test cognition connection",
          List(systemTag),
          jsonResponses(
            "Connection test result",
            objectSchema("available" -> booleanSchema(), "backend" -> stringSchema(), "message" -> stringSchema()),
          ),
          List(jsonContent),
          sec,
          "Requires Admin or Owner role.",
          requestBody = Some(
            jsonBody(objectSchema("backend" -> stringSchema(), "url" -> stringSchema(), "apiKey" -> nullable(stringSchema())))
          ),
        )
      ),
      "/api/v1/system/cognition-models" -> postPath(
        operation(
          "List cognition models",
          List(systemTag),
          jsonResponses(
            "Model list",
            objectSchema("models" -> arraySchema(objectSchema()), "backend" -> stringSchema()),
          ),
          List(jsonContent),
          sec,
          "Requires Admin or Owner role.",
          requestBody = Some(jsonBody(objectSchema("backend" -> stringSchema(), "url" -> stringSchema()))),
        )
      ),
    )

  /**
   * Returns the precomputed map, so repeated calls build nothing new.
   */
  def apiPaths: Map[String, OpenApiModels.PathItem] = openApiPaths

  def routes(
      ctx: AppContext,
      system: ActorSystem[?],
  )(using ec: ExecutionContext): Route =
    // Thirty-second ask timeout handed to the authentication directives for their session lookups.
    lazy val timeout = Timeout(30, TimeUnit.SECONDS)
    pathPrefix("api" / "v1"):
      pathPrefix("system"):
        // The session value is discarded; passing the check is all these routes need, and admin
        // routes check again with authenticateAdmin.
        AuthDirectives.authenticateSession(ctx.sessionManager)(using system, timeout): _ =>
          // concat tries alternatives in order. The two cognition-config entries differ only by
          // method, so a PUT is rejected by the first entry's get and handled by the second. The
          // GET branch reloads settings per request and reports configured as whether configuredAt
          // is set.
          concat(
            path("version"):
              get:
                JsonResponses.completeJson(Json.obj("version" -> Json.fromString(BuildInfo.getVersion)))
            ,
            path("status"):
              get:
                systemStatus(ctx, system, ec)
            ,
            path("models"):
              get:
                providerStatus(ctx, ec)
            ,
            // PUT /api/v1/system/text-model — update only the text model of the first LLM provider
            path("text-model"):
              put:
                AuthDirectives.authenticateAdmin(ctx.sessionManager)(using system, ec, timeout): _ =>
                  JsonResponses.jsonEntity[TextModelRequest]: req =>
                    updateTextModel(ctx, req)
            ,
            path("cognition-config"):
              get:
                val cfg = ConfigLoader.loadSettings(
                  UserConfigStore.loadMergedConfig(Paths.get(ctx.config.dataDir), ctx.mergedTypesafeConfig)
                )
                val settings   = CognitionSettingsCodec.fromSettings(cfg)
                val configured = cfg.cognition.configuredAt.isDefined
                val providers  = ProviderCatalog.providers
                JsonResponses.completeJson(
                  Json.obj(
                    "configured" -> configured.asJson,
                    "config"     -> settings.asJson,
                    "providers"  -> providers.asJson,
                  )
                )
            ,
            path("cognition-config"):
              put:
                AuthDirectives.authenticateAdmin(ctx.sessionManager)(using system, ec, timeout): _ =>
                  JsonResponses.jsonEntity[CognitionConfig]: settings =>
                    saveCognitionConfig(ctx, settings)
            ,
            path("test-connection"):
              post:
                AuthDirectives.authenticateAdmin(ctx.sessionManager)(using system, ec, timeout): _ =>
                  testModelManagerConnection(ctx)
            ,
            // POST /api/v1/system/cognition-test — probe a provider URL
            path("cognition-test"):
              post:
                AuthDirectives.authenticateAdmin(ctx.sessionManager)(using system, ec, timeout): _ =>
                  JsonResponses.jsonEntity[CognitionConnectionRequest]: req =>
                    testCognitionConnection(req, system)
            ,
            path("cognition-models"):
              post:
                AuthDirectives.authenticateAdmin(ctx.sessionManager)(using system, ec, timeout): _ =>
                  JsonResponses.jsonEntity[CognitionConnectionRequest]: req =>
                    listCognitionModels(req, system)
          )

  /**
   * Builds the status document from the base fields, an optional model-manager snapshot and
   * per-provider connectivity lists.
   */
  private def systemStatus(ctx: AppContext, system: ActorSystem[?], ec: ExecutionContext): Route =
    val path = Paths.get(ctx.config.dataDir)
    val cfg =
      // Re-reading on each request lets status reflect settings saved since boot; any exception
      // falls back to the boot configuration.
      try ConfigLoader.loadSettings(UserConfigStore.loadMergedConfig(path, ctx.mergedTypesafeConfig))
      catch
        case e: Exception =>
          logger.warn("Failed to reload config for status, using boot-time values: {}", e.getMessage)
          ctx.config // graceful degradation: serve last-known-good config

    val registry = ctx.providerAvailabilityRegistry
    // The configured flag and the LLM and embedding key lists feed the tracker's overall health,
    // which is then mapped to a lowercase string.
    val overall = registry.computeHealth(
      cfg.cognition.configuredAt.isDefined,
      providerEntries(cfg, ProviderKind.Llm),
      providerEntries(cfg, ProviderKind.Embedding),
    )
    val cognitionStatus = overall match
      case HealthStatus.Unconfigured => "unconfigured"
      case HealthStatus.Degraded     => "degraded"
      case HealthStatus.Healthy      => "healthy"

    // These fields appear in every response; the other keys are deep-merged on top of them.
    val baseJson = Json.obj(
      "version"             -> Json.fromString(BuildInfo.getVersion),
      "knowledgeReady"      -> ctx.isKnowledgeReady().asJson,
      "modelsReady"         -> ctx.isModelsReady().asJson,
      "cognitionConfigured" -> cfg.cognition.configuredAt.isDefined.asJson,
      "cognitionStatus"     -> Json.fromString(cognitionStatus),
    )
    // A known catalog id overrides the stored backend; an unknown id keeps the backend string from
    // settings.
    val llmProviders       = cfg.cognition.llmProviders.map { s =>
      val backend = ProviderCatalog.findById(s.provider).map(_.backend).getOrElse(s.backend)
      statusFor(registry, ProviderKind.Llm, s.provider, backend, s.baseUrl, s.textModel)
    }
    val embeddingProviders = cfg.cognition.embeddingProviders.map { e =>
      val backend = ProviderCatalog.findById(e.provider).map(_.backend).getOrElse(e.backend)
      statusFor(registry, ProviderKind.Embedding, e.provider, backend, e.baseUrl, e.embeddingModel)
    }
    // The ping names the primary LLM text model and the first embedding model, or an empty string
    // when no embedding provider is configured.
    val pingText           = cfg.cognition.primaryLlmProvider.textModel
    val pingEmbedding      = cfg.cognition.embeddingProviders.headOption.map(_.embeddingModel).getOrElse("")
    ctx.modelManager match
      case Some(mm) =>
        // Bound the provider ping so a slow or missing provider can't stall /status.
        val fallback = Promise[ProviderStatus]()
        // parasitic runs the tiny completion callback on the scheduler's own thread instead of
        // dispatching it.
        system.scheduler.scheduleOnce(
          8.seconds,
          () => fallback.tryFailure(new TimeoutException("provider status timed out")),
        )(using ExecutionContext.parasitic)
        // Whichever future finishes first decides the result. If the timer wins, the snapshot
        // fails with a TimeoutException and onAskResult receives a failure. On success, the text
        // and embedding availability flags are replaced by the tracker's view.
        val snapshot = Future
          .firstCompletedOf(List(mm.showModel(pingText, pingEmbedding), fallback.future))(using ec)
          .map(status => withProviderAvailability(registry, cfg, status))(using ec)
        JsonResponses.onAskResult(logger, snapshot, "provider status"): status =>
          JsonResponses.completeJson(
            baseJson
              .deepMerge(Json.obj("providerStatus" -> status.asJson))
              .deepMerge(providerAvailabilityJson(llmProviders, embeddingProviders))
          )
      // Without a model manager the providerStatus key is omitted, but the provider arrays are
      // still returned.
      case None =>
        JsonResponses.completeJson(baseJson.deepMerge(providerAvailabilityJson(llmProviders, embeddingProviders)))

  /**
   * Returns the model manager's raw snapshot without the tracker overlay used by /status. A config
   * reload failure silently falls back to boot settings.
   */
  private def providerStatus(ctx: AppContext, ec: ExecutionContext): Route =
    ctx.modelManager match
      case Some(mm) =>
        val path = Paths.get(ctx.config.dataDir)
        val cfg =
          try ConfigLoader.loadSettings(UserConfigStore.loadMergedConfig(path, ctx.mergedTypesafeConfig))
          catch case _: Exception => ctx.config
        val textModel      = cfg.cognition.primaryLlmProvider.textModel
        val embeddingModel = cfg.cognition.embeddingProviders.headOption.map(_.embeddingModel).getOrElse("")
        JsonResponses.onAskResult(logger, mm.showModel(textModel, embeddingModel), "provider status"): status =>
          JsonResponses.completeJson(status)
      case None =>
        complete(JsonResponses.errorResponse("Model manager not available", StatusCodes.ServiceUnavailable))

  /**
   * Changes only the text model of the first LLM provider, persists the full settings and rebuilds
   * the cognition provider.
   */
  private def updateTextModel(ctx: AppContext, req: TextModelRequest): Route =
    // A whitespace-only name such as "  " counts as blank and gets the error response.
    if req.model == null || req.model.isBlank then
      complete(JsonResponses.errorResponse("Model name must not be empty"))
    else
      try
        val path       = Paths.get(ctx.config.dataDir)
        val cfg        = ConfigLoader.loadSettings(UserConfigStore.loadMergedConfig(path, ctx.mergedTypesafeConfig))
        // Providers [A(m1), B(m2)] with model "m3" become [A(m3), B(m2)]. An empty list stays
        // empty, yet it is still saved and the response still reports success.
        val updatedLlm = cfg.cognition.llmProviders match
          case first :: rest => first.copy(textModel = req.model) :: rest
          case Nil           => cfg.cognition.llmProviders
        val updated = cfg.copy(cognition = cfg.cognition.copy(llmProviders = updatedLlm))
        // Round-trips through the codec so the whole cognition section is flattened into
        // properties, not just the changed field.
        val flat    = CognitionSettingsCodec.toProperties(CognitionSettingsCodec.fromSettings(updated))
        // The write comes before the rebuild, so a rebuild exception leaves the file already
        // updated while the client gets a 500.
        UserConfigStore.saveUserConfig(path, flat)
        ctx.rebuildCognitionProvider(updated)
        logger.info("Text model updated to {}", req.model)
        JsonResponses.completeJson(Json.obj("model" -> Json.fromString(req.model)))
      catch
        case ex: Exception =>
          logger.error("Failed to update text model: {}", ex.getMessage, ex)
          complete(JsonResponses.errorResponse("Failed to update text model", StatusCodes.InternalServerError))

  /**
   * Saves submitted settings, reloads them merged, and applies them live: the provider rebuild,
   * the reflection-loop and token-limit refs, and ensureModels.
   */
  private def saveCognitionConfig(ctx: AppContext, settings: CognitionConfig): Route =
    try
      // The normalized form is what gets written, applied to the refs and echoed back, not the raw
      // request.
      val normalized = CognitionSettingsCodec.normalize(settings)
      val path       = Paths.get(ctx.config.dataDir)
      UserConfigStore.saveUserConfig(path, CognitionSettingsCodec.toProperties(normalized))
      // Keys reported by environmentKeys are removed from the user config after the write; the
      // call is skipped when there are none.
      val environmentKeys = CognitionSettingsCodec.environmentKeys(normalized)
      if environmentKeys.nonEmpty then UserConfigStore.removeUserConfigKeys(path, environmentKeys)
      // Rebuilding from the reloaded merged config, not from normalized directly, gives the
      // provider the full settings, including sections outside cognition.
      val cfg = ConfigLoader.loadSettings(UserConfigStore.loadMergedConfig(path, ctx.mergedTypesafeConfig))
      ctx.rebuildCognitionProvider(cfg)
      // Only the first LLM provider's context token limit is applied; with no LLM providers the
      // ref keeps its previous value.
      ctx.maxReflectionLoopsRef.set(normalized.maxReflectionLoops)
      normalized.llmProviders.headOption.foreach: cd =>
        ctx.contextTokenLimitRef.set(cd.contextTokenLimit)
      ctx.ensureModels()
      logger.info("Cognition configuration saved and applied")
      JsonResponses.completeJson(normalized)
    catch
      case ex: Exception =>
        logger.error("Failed to save cognition config: {}", ex.getMessage, ex)
        complete(JsonResponses.errorResponse("Failed to save cognition config", StatusCodes.InternalServerError))

  /**
   * Reports the model manager's ping result as the available flag; without a manager the answer is
   * 503.
   */
  private def testModelManagerConnection(ctx: AppContext): Route =
    ctx.modelManager match
      case Some(mm) =>
        JsonResponses.onAskResult(logger, mm.ping(), "test connection"): available =>
          JsonResponses.completeJson(Json.obj("available" -> available.asJson))
      case None =>
        complete(JsonResponses.errorResponse("Model manager not available", StatusCodes.ServiceUnavailable))

  /**
   * Takes the Ollama path only when the catalog entry for backend has backend "ollama"; unknown
   * ids fall through to the OpenAI-compatible probe.
   */
  private def testCognitionConnection(req: CognitionConnectionRequest, system: ActorSystem[?]): Route =
    if ProviderCatalog.findById(req.backend).exists(_.backend == "ollama") then
      val client    = new OllamaClient(req.baseUrl)(using system)
      val available = client.pingService
      val version   = client.fetchVersion
      // zip fails if either future fails, so a failed version fetch reports the server as
      // unavailable even when the ping succeeded.
      onComplete(available.zip(version)) {
        case Success((ok, serverVersion)) =>
          val message = if ok then "Connection successful" else "Connection failed"
          JsonResponses.completeJson(
            Json.obj(
              "available" -> ok.asJson,
              "backend"   -> req.backend.asJson,
              "version"   -> serverVersion.asJson,
              "message"   -> message.asJson,
            )
          )
        // Errors are still answered as a normal JSON body with available false and the exception
        // message.
        case Failure(e) =>
          JsonResponses.completeJson(
            Json.obj(
              "available" -> false.asJson,
              "backend"   -> req.backend.asJson,
              "message"   -> Json.fromString(s"Connection error: ${e.getMessage}"),
            )
          )
      }
    else
      // The probe targets the models URL derived from the base URL, not the base URL itself.
      val url = OpenAiProvider.modelsUrl(req.baseUrl)
      // The connection runs synchronously on the calling thread and can block up to five seconds
      // to connect plus five to read. The result is wrapped in an already-completed future.
      val probe =
        try
          val conn = URI.create(url).toURL.openConnection().asInstanceOf[HttpURLConnection]
          conn.setRequestMethod("GET")
          conn.setConnectTimeout(5000)
          conn.setReadTimeout(5000)
          // The Authorization header is sent only when the request carries an apiKey.
          req.apiKey.foreach(key => conn.setRequestProperty("Authorization", s"Bearer $key"))
          try
            // A 401 from a key-protected server yields true, while a 503 yields false. Connection
            // or URL errors are caught below and also yield false.
            val rc = conn.getResponseCode
            logger.debug("Connectivity probe {} returned HTTP {}", url, rc)
            // Any answer below 500 means the server is reachable.
            Future.successful(rc >= 200 && rc < 500)
          finally conn.disconnect()
        catch case _: Exception => Future.successful(false)
      // ok only selects the message text; backend is echoed back unchanged.
      onComplete(probe) {
        case Success(ok) =>
          val message = if ok then "Connection successful" else "Connection failed"
          JsonResponses.completeJson(
            Json.obj(
              "available" -> ok.asJson,
              "backend"   -> req.backend.asJson,
              "message"   -> message.asJson,
            )
          )
        case Failure(e) =>
          JsonResponses.completeJson(
            Json.obj(
              "available" -> false.asJson,
              "backend"   -> req.backend.asJson,
              "message"   -> Json.fromString(s"Connection error: ${e.getMessage}"),
            )
          )
      }

  /**
   * Lists models at a provider URL, answering with an empty list rather than an error status on
   * any failure.
   */
  private def listCognitionModels(req: CognitionConnectionRequest, system: ActorSystem[?]): Route =
    // Lazy, so the classic dispatcher is fetched only on the Ollama branch, the only place it is
    // used.
    lazy val dispatcher: ExecutionContext = system.classicSystem.dispatcher
    if ProviderCatalog.findById(req.backend).exists(_.backend == "ollama") then
      val client = new OllamaClient(req.baseUrl)(using system)
      // An unreachable server yields an empty model list after eight seconds.
      val fallback = Promise[List[OllamaModel]]()
      // If listModels answers first, this later trySuccess completes a promise nobody observes.
      system.scheduler.scheduleOnce(8.seconds, () => fallback.trySuccess(List.empty))(using ExecutionContext.parasitic)
      val models = Future.firstCompletedOf(List(client.listModels(), fallback.future))(using dispatcher)
      onComplete(models) {
        case Success(list) =>
          val modelsJson = list.map { m =>
            Json.obj(
              "name"       -> m.name.asJson,
              "size"       -> m.size.asJson,
              "modifiedAt" -> m.modifiedAt.asJson,
            )
          }
          JsonResponses.completeJson(Json.obj("models" -> modelsJson.asJson, "backend" -> req.backend.asJson))
        // Failures also yield an empty list, so the client cannot tell an unreachable server from
        // one without models.
        case Failure(_) =>
          JsonResponses.completeJson(Json.obj("models" -> List.empty[Json].asJson, "backend" -> req.backend.asJson))
      }
    else
      // The OpenAI-compatible lister applies its own default timeout. Its entries carry no size,
      // so size is sent as JSON null to keep the same shape as the Ollama branch.
      val client = new OpenAiCompatibleModelLister(req.baseUrl, req.apiKey, system)
      onComplete(client.listModels(OpenAiCompatibleModelLister.defaultTimeout)) {
        case Success(list) =>
          val modelsJson = list.map { m =>
            Json.obj(
              "name"       -> m.name.asJson,
              "size"       -> Json.Null,
              "modifiedAt" -> m.modifiedAt.asJson,
            )
          }
          JsonResponses.completeJson(Json.obj("models" -> modelsJson.asJson, "backend" -> req.backend.asJson))
        case Failure(e) =>
          // Only this branch logs the failure; the Ollama branch stays silent.
          logger.warn("Failed to list models from {}: {}", req.baseUrl, e.getMessage)
          JsonResponses.completeJson(Json.obj("models" -> List.empty[Json].asJson, "backend" -> req.backend.asJson))
      }

  /**
   * Builds tracker keys from role, provider id, base URL and model. statusFor uses the same shape,
   * so lookups line up with what computeHealth receives.
   */
  private def providerEntries(cfg: HeftyConfig, role: ProviderKind): List[Key] =
    if role == ProviderKind.Llm then
      cfg.cognition.llmProviders.map(s => Key(role, s.provider, s.baseUrl, s.textModel))
    else cfg.cognition.embeddingProviders.map(e => Key(role, e.provider, e.baseUrl, e.embeddingModel))

  private def statusFor(
      registry: ProviderHealthTracker,
      role: ProviderKind,
      provider: String,
      backend: String,
      baseUrl: String,
      model: String,
  ): ProviderConnectivityStatus =
    // Must match providerEntries exactly, or findEntry misses and the provider looks freshly
    // warmed up.
    val key = Key(role, provider, baseUrl, model)
    registry.findEntry(key) match
      case Some(current) =>
        ProviderConnectivityStatus(
          provider,
          backend,
          baseUrl,
          current.available,
          current.lastCheckedAtMillis,
          current.source.sourceName,
          current.lastError,
        )
      case None =>
        // A provider the tracker has not seen yet is reported as available, with source "warmup"
        // and a last-check time of 0.
        ProviderConnectivityStatus(provider, backend, baseUrl, available = true, lastCheckedAtMillis = 0L, source = "warmup", lastError = None)

  /** True unless the role has known availability entries and none of them is available. */
  private def anyProviderAvailable(registry: ProviderHealthTracker, cfg: HeftyConfig, role: ProviderKind): Boolean =
    // Keys without tracker entries are dropped. Entries [false, false] give false, while no
    // entries at all give true.
    val statuses = providerEntries(cfg, role).flatMap(registry.findEntry)
    statuses.isEmpty || statuses.exists(_.available)

  /**
   * Overrides the snapshot's text and embedding availability with the tracker's per-role result
   * and keeps every other snapshot field.
   */
  private def withProviderAvailability(
      registry: ProviderHealthTracker,
      cfg: HeftyConfig,
      snapshot: ProviderStatus,
  ): ProviderStatus =
    val textModel      = snapshot.textModel.copy(available = anyProviderAvailable(registry, cfg, ProviderKind.Llm))
    val embeddingModel = snapshot.embeddingModel.copy(available = anyProviderAvailable(registry, cfg, ProviderKind.Embedding))
    snapshot.copy(textModel = textModel, embeddingModel = embeddingModel)

  private def providerAvailabilityJson(
      llm: List[ProviderConnectivityStatus],
      emb: List[ProviderConnectivityStatus],
  ): Json =
    // Both arrays are always present, even when empty, so the status shape stays stable.
    Json.obj(
      "llmProviders"       -> llm.asJson,
      "embeddingProviders" -> emb.asJson,
    )
