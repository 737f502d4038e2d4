package hefty.core.instrument

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{CognitionProvider, InstrumentInfo}
import hefty.core.instrument.plugin.PluginManager
import io.circe.Json
import unnamed.*

import java.nio.file.Path
import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit, TimeoutException}
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

/**
 * The registry of every instrument the agent can call: the built-in ones, dynamic instruments
 * (prompt templates, API endpoints, RSS feeds and the tools of MCP endpoints, persisted through
 * [[InstrumentConfigStore]] under `dataDir/instruments`), the operations of the platform's
 * services, and the instruments of plugin JARs in `dataDir/plugins`. It lists, looks up and runs
 * them under their timeout limits.
 *
 * @param dataDir the agent's data directory
 * @param builtInInstruments the internal instruments (InstrumentFactory and the other factories)
 * @param cognitionProvider runs prompt instruments
 * @param initialTimeoutConfig timeout overrides, usually [[InstrumentTimeoutConfig.fromConfig]]
 * @param httpClient sends the requests of API endpoint instruments restored at start
 * @param mcpClientFactory connects to MCP endpoints restored at start
 */
final class InstrumentManager(
  dataDir: Path,
  builtInInstruments: List[Instrument],
  cognitionProvider: CognitionProvider,
  initialTimeoutConfig: InstrumentTimeoutConfig,
  httpClient: Option[HttpClient],
  mcpClientFactory: Option[McpEndpoint => Future[McpClient]]
)(using ec: ExecutionContext) extends LazyLogging:
  import InstrumentManager.*

  /** A configured MCP endpoint, its client while connected, and its tools. */
  private final case class McpEntry(endpoint: McpEndpoint, client: Option[McpClient], tools: List[McpTool])

  private val lock = new Object
  /** Instruments by name, in registration order. */
  private val registry = mutable.LinkedHashMap.empty[String, Instrument]
  private val promptConfigs = mutable.Map.empty[String, PromptInstrumentConfig]
  /** Config ids of API endpoint and RSS feed instruments, by instrument name. */
  private val dynamicConfigIds = mutable.Map.empty[String, String]
  private val mcpEndpoints = mutable.LinkedHashMap.empty[String, McpEntry]
  private var platformNames: Set[String] = Set.empty

  @volatile private var currentTimeoutConfig: InstrumentTimeoutConfig = initialTimeoutConfig
  @volatile private var platformClientFactory: () => Option[PlatformClient] = () => None

  private val configStore = InstrumentConfigStore(dataDir)

  private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r =>
    val t = Thread(r, "instrument-timeout")
    t.setDaemon(true)
    t
  }

  /** Installed plugin JARs; their instruments join the registry when loaded. */
  val plugins: PluginManager = PluginManager(
    dataDir.resolve("plugins"),
    instrument =>
      if get(instrument.name).exists(!_.origin.isInstanceOf[InstrumentOrigin.Plugin]) then
        logger.warn("Plugin instrument '{}' skipped: the name is already in use", instrument.name)
      else register(instrument),
    name => lock.synchronized(registry.remove(name))
  )

  builtInInstruments.foreach(register)
  register(DiscoveryInstrument(this))
  restoreDynamicInstruments()
  Try(plugins.loadInstalled()).failed.foreach(e => logger.warn("Loading plugins failed: {}", e.getMessage))

  // ── Registry ──────────────────────────────────────────────────────────

  /** Adds an instrument, replacing one of the same name. */
  def register(instrument: Instrument): Unit =
    lock.synchronized(registry.update(instrument.name, instrument))
    logger.debug("Registered instrument '{}' ({})", instrument.name, originLabel(instrument.origin))

  /**
   * Removes a prompt, API endpoint or RSS feed instrument and its stored config. Internal,
   * plugin, platform and MCP instruments are not removed here; false when nothing was removed.
   */
  def unregister(name: String): Boolean = lock.synchronized {
    registry.get(name) match
      case Some(i) if isRemovableDynamic(i) =>
        registry.remove(name)
        val configId = promptConfigs.remove(name).map(_.id).orElse(dynamicConfigIds.remove(name)).getOrElse(name)
        configStore.removeById(configId).failed.foreach(e => logger.warn("Failed to remove config of '{}': {}", name, e.getMessage))
        true
      case _ => false
  }

  private def isRemovableDynamic(i: Instrument): Boolean = i.origin match
    case InstrumentOrigin.Dynamic(DynamicSource.McpClient(_, _)) => false
    case InstrumentOrigin.Dynamic(_) => true
    case _ => false

  def get(name: String): Option[Instrument] = lock.synchronized(registry.get(name))

  /** Every registered instrument. */
  def allInstruments: List[Instrument] = lock.synchronized(registry.values.toList)

  /** Instruments that are not built in: dynamic, platform and plugin ones. */
  def nonInternalInstruments: List[Instrument] = allInstruments.filterNot(_.origin == InstrumentOrigin.Internal)

  /** How reasoning sees an instrument. */
  def instrumentToInfo(i: Instrument): InstrumentInfo =
    val m = i.metadata
    InstrumentInfo(
      name = i.name,
      description = m.description,
      category = InstrumentCategory.asString(m.category),
      inputSchema = Some(m.inputSchema),
      riskLevel = Some(i.riskLevel.toString),
      origin = Some(security.RoleBasedInstrumentFilter.originLabel(i.origin)),
      localizedParamDescriptions = m.localizations.flatMap { (lang, strings) =>
        strings.parameters.map { params =>
          lang -> params.flatMap((p, s) => s.description.filter(_.trim.nonEmpty).map(p -> _))
        }
      }.filter(_._2.nonEmpty)
    )

  /** Every instrument as reasoning sees it. */
  def instrumentInfos(): List[InstrumentInfo] = allInstruments.map(instrumentToInfo)

  // ── Execution ─────────────────────────────────────────────────────────

  def timeoutConfig: InstrumentTimeoutConfig = currentTimeoutConfig

  def updateTimeoutConfig(config: InstrumentTimeoutConfig): Unit = currentTimeoutConfig = config

  /** The limit for one call of the named instrument, with overrides applied; unknown names get the global default or 5 minutes. */
  def resolveMaxTimeout(name: String): Long =
    get(name) match
      case Some(i) => currentTimeoutConfig.resolveMax(i.name, i.metadata, originKey(i.origin))
      case None => currentTimeoutConfig.globalDefault.map(_.maxMs).getOrElse(DefaultMaxTimeoutMs)

  /**
   * Runs the named instrument. An unknown name, a thrown exception and a call that outlives its
   * limit (the context's maxTimeoutMs, else [[resolveMaxTimeout]], plus the action buffer) all
   * give error results rather than failed futures. Each call is counted in [[HeftyMetrics]].
   */
  def invoke(name: String, input: Json, context: InvocationContext): Future[InstrumentResult] =
    get(name) match
      case None => Future.successful(InstrumentHelpers.error("NOT_FOUND", s"Instrument '$name' not found"))
      case Some(instrument) =>
        val start = System.currentTimeMillis()
        val limitMs = context.maxTimeoutMs.getOrElse(resolveMaxTimeout(name)) + currentTimeoutConfig.actionTimeoutBufferMs
        val call = Try(instrument.invoke(input, context)) match
          case Success(f) => f
          case Failure(e) => Future.failed(e)
        withTimeout(call, limitMs, name).recover {
          case e: TimeoutException =>
            InstrumentHelpers.errorTimed("TIMEOUT", e.getMessage, System.currentTimeMillis() - start)
          case e =>
            logger.warn("Instrument '{}' failed: {}", name, e.getMessage)
            InstrumentHelpers.errorTimed("INSTRUMENT_FAILED", Option(e.getMessage).getOrElse(e.toString), System.currentTimeMillis() - start)
        }.map { result =>
          val attrs = HeftyMetrics.instrumentAttributes(name)
          HeftyMetrics.instrumentCount.add(1, attrs)
          HeftyMetrics.instrumentDuration.record(System.currentTimeMillis() - start, attrs)
          if result.status == InstrumentResultStatus.Error then HeftyMetrics.instrumentErrors.add(1, attrs)
          result
        }

  private def withTimeout[T](future: Future[T], timeoutMs: Long, name: String): Future[T] =
    val promise = Promise[T]()
    val task = timer.schedule(
      (() => promise.tryFailure(new TimeoutException(s"Instrument '$name' timed out after ${timeoutMs}ms"))): Runnable,
      timeoutMs,
      TimeUnit.MILLISECONDS
    )
    future.onComplete { r =>
      task.cancel(false)
      promise.tryComplete(r)
    }
    promise.future

  private def originKey(origin: InstrumentOrigin): Option[String] = origin match
    case InstrumentOrigin.Dynamic(DynamicSource.CustomPrompt(_)) => Some("_prompt")
    case InstrumentOrigin.Dynamic(DynamicSource.McpClient(_, _)) => Some("_mcp_client")
    case InstrumentOrigin.Dynamic(DynamicSource.RssFeed(_)) => Some("_rss_feed")
    case InstrumentOrigin.PlatformService(_) => Some("_platform_service")
    case _ => None

  // ── Dynamic instruments ───────────────────────────────────────────────

  /** Fails when the name is blank or held by an instrument that `sameSource` does not accept. */
  private def checkName(name: String)(sameSource: Instrument => Boolean): Either[RegistrationError, Unit] =
    if name.trim.isEmpty then Left(RegistrationError("Instrument name must not be empty"))
    else get(name) match
      case Some(existing) if !sameSource(existing) =>
        Left(RegistrationError(s"Instrument name already in use: $name"))
      case _ => Right(())

  private def persist(what: String)(save: => Try[Unit]): Either[RegistrationError, Unit] =
    save.toEither.left.map(e => RegistrationError(s"Failed to save $what: ${e.getMessage}"))

  /** Creates (or replaces, for the same config id) a prompt instrument and stores its config. */
  def registerPromptInstrument(config: PromptInstrumentConfig): Either[RegistrationError, Instrument] =
    lock.synchronized {
      for
        _ <- checkName(config.name)(_.origin == InstrumentOrigin.Dynamic(DynamicSource.CustomPrompt(config.id)))
        _ <- persist("prompt instrument")(configStore.addPromptInstrument(config))
      yield addPrompt(config)
    }

  private def addPrompt(config: PromptInstrumentConfig): Instrument =
    val instrument = PromptInstrument(config, cognitionProvider)
    lock.synchronized {
      promptConfigs.update(config.name, config)
      register(instrument)
    }
    instrument

  /** Replaces the prompt instrument of that name; the config may rename it. */
  def updatePromptInstrument(name: String, config: PromptInstrumentConfig): Either[RegistrationError, Instrument] =
    lock.synchronized {
      promptConfigs.get(name) match
        case None => Left(RegistrationError(s"Prompt instrument not found: $name"))
        case Some(existing) =>
          for
            _ <- checkName(config.name)(i => i.name == name)
            _ <- persist("prompt instrument")(configStore.addPromptInstrument(config.copy(id = existing.id)))
          yield
            if config.name != name then
              registry.remove(name)
              promptConfigs.remove(name)
            addPrompt(config.copy(id = existing.id))
    }

  def getPromptConfig(name: String): Option[PromptInstrumentConfig] = lock.synchronized(promptConfigs.get(name))

  /** Creates (or replaces, for the same config id) an API endpoint instrument and stores its config. */
  def registerApiEndpoint(config: ApiEndpointConfig, client: HttpClient): Either[RegistrationError, Instrument] =
    lock.synchronized {
      for
        _ <- checkName(config.name)(i => dynamicConfigIds.get(i.name).contains(config.id) && i.isInstanceOf[ApiEndpointInstrument])
        _ <- persist("API endpoint")(configStore.addApiEndpoint(config))
      yield addDynamic(config.id, ApiEndpointInstrument(config, client))
    }

  /** Creates (or replaces, for the same config id) an RSS feed instrument and stores its config. */
  def registerRssFeedInstrument(config: RssFeedConfig): Either[RegistrationError, Instrument] =
    lock.synchronized {
      for
        _ <- checkName(config.name)(i => dynamicConfigIds.get(i.name).contains(config.id) && i.isInstanceOf[RssFeedInstrument])
        _ <- persist("RSS feed")(configStore.addRssFeed(config))
      yield addDynamic(config.id, RssFeedInstrument(config))
    }

  private def addDynamic(configId: String, instrument: Instrument): Instrument =
    lock.synchronized {
      // The same config id under a new name replaces the instrument of the old name.
      dynamicConfigIds.collect { case (n, id) if id == configId && n != instrument.name => n }.toList
        .filter(n => registry.get(n).exists(_.getClass == instrument.getClass))
        .foreach { n =>
          dynamicConfigIds.remove(n)
          registry.remove(n)
        }
      dynamicConfigIds.update(instrument.name, configId)
      register(instrument)
    }
    instrument

  // ── MCP endpoints ─────────────────────────────────────────────────────

  /**
   * Connects to the endpoint, registers one instrument per tool it lists and stores the endpoint.
   * An endpoint with the same id is replaced: its client is closed and its tools removed.
   */
  def registerMcpEndpoint(
    endpoint: McpEndpoint,
    factory: McpEndpoint => Future[McpClient]
  ): Future[Either[RegistrationError, McpEndpointStatus]] =
    connectMcp(endpoint, factory).map { case (client, tools) =>
      persist("MCP endpoint")(configStore.addMcpEndpoint(endpoint)) match
        case Left(e) =>
          client.close()
          Left(e)
        case Right(_) =>
          installMcp(endpoint, Some(client), tools)
          Right(statusOf(mcpEntry(endpoint.id).get))
    }.recover { case e =>
      logger.debug("MCP endpoint {} unreachable: {}", endpoint.id, e.getMessage)
      Left(RegistrationError(s"MCP endpoint unreachable: ${e.getMessage}"))
    }

  private def connectMcp(endpoint: McpEndpoint, factory: McpEndpoint => Future[McpClient]): Future[(McpClient, List[McpTool])] =
    factory(endpoint).flatMap { client =>
      client.listTools().map(tools => (client, tools)).recoverWith { case e =>
        client.close()
        Future.failed(e)
      }
    }

  private def installMcp(endpoint: McpEndpoint, client: Option[McpClient], tools: List[McpTool]): Unit =
    lock.synchronized {
      removeMcpTools(endpoint.id)
      mcpEndpoints.update(endpoint.id, McpEntry(endpoint, client, tools))
      client.foreach(c => tools.foreach(tool => register(DynamicMcpInstrument(endpoint.id, endpoint, tool, c))))
    }

  /** Closes the endpoint's client and unregisters its tools, keeping the entry. */
  private def removeMcpTools(endpointId: String): Unit =
    mcpEndpoints.get(endpointId).foreach { entry =>
      entry.client.foreach(c => Try(c.close()))
      entry.tools.foreach(t => registry.remove(InstrumentNaming.qualifiedName(endpointId, t.name)))
    }

  private def mcpEntry(id: String): Option[McpEntry] = lock.synchronized(mcpEndpoints.get(id))

  private def statusOf(entry: McpEntry): McpEndpointStatus =
    McpEndpointStatus(
      entry.endpoint.id,
      entry.endpoint.name,
      entry.endpoint.url,
      entry.endpoint.transport,
      entry.client.isDefined,
      entry.tools.map { t =>
        McpToolInfo(t.name, InstrumentNaming.qualifiedName(entry.endpoint.id, t.name), t.description, t.inputSchema)
      }
    )

  /** Every configured MCP endpoint; one that could not be reached is listed as unavailable. */
  def listMcpEndpoints(): List[McpEndpointStatus] = lock.synchronized(mcpEndpoints.values.toList).map(statusOf)

  /** Removes the endpoint, its tools and its stored config; false when it is unknown. */
  def removeMcpEndpoint(id: String): Boolean =
    lock.synchronized {
      if !mcpEndpoints.contains(id) then false
      else
        removeMcpTools(id)
        mcpEndpoints.remove(id)
        configStore.removeMcpEndpoint(id).failed.foreach(e => logger.warn("Failed to remove MCP endpoint {}: {}", id, e.getMessage))
        true
    }

  /** The id of the MCP endpoint that provides the named instrument. */
  def mcpEndpointIdForInstrument(name: String): Option[String] =
    get(name).map(_.origin).collect { case InstrumentOrigin.Dynamic(DynamicSource.McpClient(_, endpointId)) => endpointId }

  // ── Platform services ─────────────────────────────────────────────────

  /** Sets how a platform client is obtained; it yields None while platform sync is off. */
  def updatePlatformClientFactory(factory: () => Option[PlatformClient]): Unit = platformClientFactory = factory

  /**
   * Fetches the platform's service operations and registers a [[PlatformInstrument]] for each in
   * place of the ones registered before; without a client they are removed, and a failed fetch
   * keeps them.
   */
  def refreshPlatformInstruments(): Future[Unit] =
    Future {
      platformClientFactory() match
        case None =>
          replacePlatformInstruments(Nil)
        case Some(client) =>
          client.fetchInstruments() match
            case Success(response) =>
              val instruments = response.instruments.flatMap(s => s.instruments.map(PlatformInstrument(s.serviceLabel, _, client)))
              replacePlatformInstruments(instruments)
              logger.debug("Platform offers {} service instrument(s)", instruments.size)
            case Failure(e) =>
              logger.warn("Fetching platform instruments failed: {}", e.getMessage)
    }

  private def replacePlatformInstruments(instruments: List[Instrument]): Unit =
    lock.synchronized {
      platformNames.foreach(registry.remove)
      instruments.foreach(register)
      platformNames = instruments.map(_.name).toSet
    }

  /** Names of the registered platform service instruments. */
  def platformInstrumentKeyNames(): Set[String] = lock.synchronized(platformNames)

  // ── Start and stop ────────────────────────────────────────────────────

  /** Recreates the stored dynamic instruments; MCP endpoints connect in the background. */
  private def restoreDynamicInstruments(): Unit =
    val configs = configStore.loadConfigs
    configs.promptInstruments.foreach(addPrompt)
    httpClient match
      case Some(client) => configs.apiEndpoints.foreach(c => addDynamic(c.id, ApiEndpointInstrument(c, client)))
      case None if configs.apiEndpoints.nonEmpty =>
        logger.warn("{} API endpoint instrument(s) not restored: no HTTP client", configs.apiEndpoints.size)
      case None => ()
    configs.rssFeeds.foreach(c => addDynamic(c.id, RssFeedInstrument(c)))
    configs.mcpEndpoints.foreach { endpoint =>
      installMcp(endpoint, None, Nil)
      mcpClientFactory.foreach { factory =>
        connectMcp(endpoint, factory).onComplete {
          case Success((client, tools)) =>
            val current = lock.synchronized {
              val stillConfigured = mcpEndpoints.get(endpoint.id).exists(_.endpoint eq endpoint)
              if stillConfigured then installMcp(endpoint, Some(client), tools)
              stillConfigured
            }
            if current then logger.info("MCP endpoint {} restored with {} tool(s)", endpoint.id, tools.size)
            else Try(client.close())
          case Failure(e) =>
            logger.warn("MCP endpoint {} unreachable at start: {}", endpoint.id, e.getMessage)
        }
      }
    }

  /** Closes MCP clients, plugin class loaders and the timeout timer. */
  def shutdown(): Unit =
    lock.synchronized(mcpEndpoints.values.foreach(_.client.foreach(c => Try(c.close()))))
    plugins.shutdown()
    timer.shutdownNow()

object InstrumentManager:
  /** Why a dynamic instrument could not be created or changed. */
  final case class RegistrationError(message: String)

  /** Limit for instruments the registry does not know. */
  val DefaultMaxTimeoutMs = 300000L

  private def originLabel(origin: InstrumentOrigin): String =
    security.RoleBasedInstrumentFilter.originLabel(origin)
