/*
 * Boots the application and returns the assembled Services. It first proves the data directory is
 * writable with a probe file, then loads the merged configuration and rejects it if validation
 * reports errors. Next it installs a JVM-wide TLS context built from standard and configured CA
 * sources. Finally it builds a ServiceRegistry and forces its lazily created components in a fixed
 * order. A failure in that sequence undoes the completed steps in reverse and rethrows; on success
 * a JVM shutdown hook is registered that reads the binding stored by registerServerBinding.
 */
package unnamed

import java.io.IOException
import java.nio.file.Path
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.stream.Materializer
import com.typesafe.scalalogging.LazyLogging
import java.util.concurrent.atomic.AtomicReference
import unnamed.ServiceDefinitions.Services

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt

private[unnamed] object Bootstrap extends LazyLogging:

  /** Holds the active server binding; it is terminated on shutdown. */
  private[unnamed] val _serverBinding: AtomicReference[Option[Http.ServerBinding]] =
    // Starts as None, so if registerServerBinding is never called the shutdown hook skips HTTP
    // termination entirely.
    new AtomicReference(None)

  /** Records the bound HTTP server so the shutdown hook can terminate it. */
  def registerServerBinding(binding: Http.ServerBinding): Unit =
    // Each call overwrites the previous value, so only the most recently registered binding is
    // terminated at shutdown.
    _serverBinding.set(Some(binding))

  /**
   * Boots the application: checks the data directory, loads configuration, installs TLS trust,
   * wires all modules and assembles Services.
   */
  def startApp(
    modelManagerFactory: Option[(String, String, String) => ModelClient] = None
  )(using sys: ActorSystem[Nothing], execCtx: ExecutionContext): Services =

    // 0. Verify data directory is writable.
    val dataDir = java.nio.file.Paths.get(sys.settings.config.getString("hefty.data.dir"))
    // Succeeds when the directory already exists; an IOException raised here sits outside the try
    // below and propagates unwrapped.
    java.nio.file.Files.createDirectories(dataDir)
    // The probe file is written and then deleted; if the write fails, the delete is never reached.
    val testFile = dataDir.resolve(".hefty-write-test")
    try
      java.nio.file.Files.writeString(testFile, "test")
      java.nio.file.Files.delete(testFile)
    catch
      case e: IOException =>
        // Rethrows with the directory in the message and keeps the original exception as the
        // cause.
        throw new IOException(
          s"Data directory '$dataDir' is not writable: ${e.getMessage}", e)

    // 1. Load configuration.
    //    Merge user config before loading so all code paths see it.
    val mergedTypesafeConfig = UserConfigStore.loadMergedConfig(dataDir, sys.settings.config)
    val cfg = ConfigLoader.loadSettings(mergedTypesafeConfig)
    val validationErrors = cfg.validationErrors
    // Each error is logged as a warning, then all are joined into one message, e.g. two errors
    // give "Invalid configuration (2 error(s)):" followed by each error on its own indented line.
    if validationErrors.nonEmpty then
      validationErrors.foreach(err => logger.warn("Configuration error: {}", err))
      throw new IllegalArgumentException(
        s"Invalid configuration (${validationErrors.size} error(s)):\n  ${validationErrors.mkString("\n  ")}")

    // The configured flag reflects configuredAt, which also decides below whether the model
    // download starts.
    logger.info(s"Configuration loaded: provider=${cfg.cognition.primaryLlmProvider.provider}, backend=${cfg.cognition.primaryLlmProvider.backend}, model=${cfg.cognition.primaryLlmProvider.textModel}, configured=${cfg.cognition.configuredAt.isDefined}")

    // 1b. Resolve the prompt time zone.
    PromptTimeZone.resolveZone

    // 1c. Install TLS trust containing the standard and all configured CA certificates.
    {
      val userCaSources = cfg.tls.caPemPaths.map(PemFileSource(_))
      val userCaDirSources = cfg.tls.caPemDir.toList.map(PemDirectorySource(_))
      // Platform CA files get a fixed override name, presumably to tell them apart from
      // user-supplied files in the trust summary.
      val platformTrustedSources: List[TrustSource] = cfg.platform.trustedCaPem.toList.map { path =>
        PemFileSource(path, overrideName = Some("platform-trusted-ca-pem"))
      }
      val allSources: List[TrustSource] =
        userCaSources ::: userCaDirSources ::: platformTrustedSources
      val (trustManager, summary) =
        // Standard sources come first, followed by user files, user directories and then platform
        // files.
        TlsTrustInstaller.collectTrustSources(TlsTrustInstaller.standardSources ::: allSources)
      val sslContext = javax.net.ssl.SSLContext.getInstance("TLS")
      // Null key managers and a null random source leave those parts at their defaults; only the
      // trust manager is supplied.
      sslContext.init(null, Array(trustManager), null)
      TlsTrustInstaller.installAsJvmDefault(sslContext, summary)(using sys.classicSystem)
    }

    // A single bus instance is shared by the registry and, through eventBus, by Services.
    val sseEventBus = new SseEventBus(Materializer(sys))

    /** Wires all modules together for this application instance. */
    class ServiceRegistry(
      cfg: HeftyConfig,
      dataDir: Path,
      mergedTypesafeConfig: com.typesafe.config.Config,
      sseEventBus: SseEventBus
    ) extends SessionModule with StorageModule with BridgeModule with CognitionModule with AgentModule with I18nModule with KnowledgeActorModule with InstrumentModule with KnowledgeModule with NlpModule with PlatformModule with SecretsModule with ProviderModule with LazyLogging:

      /** Uses the supplied model manager factory when present, otherwise the module default. */
      override def createModelManager(path: String, textName: String, multimodalName: String, option: Option[String]): ModelClient =
        // The factory takes only three arguments, so the option argument reaches only the module
        // default.
        modelManagerFactory.map(f => f(path, textName, multimodalName))
          .getOrElse(super.createModelManager(path, textName, multimodalName, option))

      def getDataDir: Path = dataDir
      def getCfg: HeftyConfig = cfg
      def getMergedTypesafeConfig: com.typesafe.config.Config = mergedTypesafeConfig
      def getActorSystem: ActorSystem[?] = sys
      def getExecutionContext: ExecutionContext = execCtx
      def getSseEventBus: SseEventBus = sseEventBus

    end ServiceRegistry

    val registry = new ServiceRegistry(cfg, dataDir, mergedTypesafeConfig, sseEventBus)

    // Wire the SecretStore-backed provider into SecretResolver.
    SecretResolver.setCurrentProvider(_ => registry.getSecretStore)

    // Initialize secrets
    registry.initSecrets()

    // Track what has been created so a failed start can clean up.
    val createdActors = scala.collection.mutable.ListBuffer[String]()
    // Each flag is set only after its step returns, so cleanup undoes just the steps that
    // completed.
    var createdPool = false
    var createdKnowledge = false
    var createdInstrument = false
    try
      // DB pool is lazy — first access initializes it
      registry.getDbPool
      createdPool = true

      // InstrumentManager
      registry.getInstrumentManager
      createdInstrument = true

      // Initialize the knowledge subsystem
      registry.initKnowledge()
      createdKnowledge = true

      // Background model download — skip if onboarding hasn't been completed yet
      if cfg.cognition.configuredAt.isDefined then
        // The download starts only after onboarding has set configuredAt; Services still receives
        // startModelDownloadFn to start it later.
        registry.startModelDownload()
      else
        logger.info("Skipping model download — onboarding not yet completed")

      // Start background cognition watch loop
      registry.getCognitionWatchStart
      registry.getNlpService
      registry.getI18nService
      registry.getPromptCatalog

      // Actors
      registry.getConversationManager
      // All four names are recorded after the single getConversationManager call; they are only
      // logged on failure and are not stopped one by one.
      createdActors += "session-manager"
      createdActors += "conversation-manager"
      createdActors += "knowledge-manager"
      createdActors += "initiative-manager"
      registry.getBridgeManager
      createdActors += "bridge-manager"
      registry.getPlatformSyncActor
      createdActors += "platform-sync"

      // Assemble Services
      val services = Services.create(
        sessionManager = registry.getSessionManager,
        conversationManager = registry.getConversationManager,
        conversationStore = registry.getConversationStore,
        instrumentManager = registry.getInstrumentManager,
          knowledgeStore = registry.getKnowledgeStore,
        knowledgeManager = registry.getKnowledgeManager,
        knowledgeIndexer = Some(registry.getKnowledgeComponents.indexer),
        initiativeManager = registry.getInitiativeManager,
        bridgeManager = registry.getBridgeManager,
        platformSyncActor = registry.getPlatformSyncActor,
        modelManager = registry.getModelManager,
        cognitionProvider = registry.getCognitionProvider,
        swappableCognitionProvider = registry.getSwappableCognitionProvider,
        swappableEmbeddingService = registry.getSwappableEmbeddingService,
        maxReflectionLoops = registry.getMaxReflectionLoops,
        contextTokenLimit = registry.getContextTokenLimit,
        platformConfigRef = registry.getPlatformConfigRef,
        accountInfoRef = registry.getAccountInfoRef,
        cfg = cfg,
        mergedConfig = mergedTypesafeConfig,
        knowledgeReadyFn = () => registry.isKnowledgeReady,
        cognitionReadyFn = () => registry.isCognitionReady,
        startModelDownloadFn = () => registry.startModelDownload(),
        applyConfigFn = (newCfg: HeftyConfig) =>
          registry.applyConfig(newCfg)
          registry.applyKnowledgeConfig(newCfg)
        ,
        availabilityRegistry = registry.getProviderAvailabilityRegistry,
        dbPool = registry.getDbPool,
        httpClient = Some(registry.getDynamicHttpClient),
        dynamicClientFactory = Some(registry.createDynamicClient),
        nlpService = registry.getNlpService,
        i18nService = registry.getI18nService,
        promptCatalog = registry.getPromptCatalog,
        eventBus = Some(sseEventBus),
        instrumentFilter = hefty.core.instrument.security.RoleBasedInstrumentFilter.fromConfig(mergedTypesafeConfig),
        personaStore = registry.getPersonaStore,
      )

      // Captured before the hook so the hook closes the same pool instance that Services holds.
      val pool = registry.getDbPool
      // The hook runs its steps in order: HTTP binding, LearningCoordinator, instrument manager,
      // actor system, then pool. Each step has its own try, so one failure does not skip the rest.
      scala.sys.addShutdownHook {
        logger.info("Shutdown initiated - cleaning up resources")
        _serverBinding.get().foreach { binding =>
          try
            // The await allows two seconds beyond the terminate deadline; if it still times out,
            // Await.ready throws and the catch below logs it.
            Await.ready(binding.terminate(10.seconds), 12.seconds)
            logger.debug("HTTP server binding terminated gracefully")
          catch
            case ex: Exception =>
              logger.warn("HTTP server shutdown error: {}", ex.getMessage)
        }
        try LearningCoordinatorSingleton.shutdown()
        catch
          case ex: Exception =>
            logger.warn("LearningCoordinator shutdown error: {}", ex.getMessage)
        try services.instrumentManager.shutdown()
        catch
          case ex: Exception =>
            logger.warn("InstrumentManager shutdown error: {}", ex.getMessage)
        try
          sys.terminate()
          // Waits up to 60 seconds for the actor system to stop before closing the pool.
          Await.ready(sys.whenTerminated, 60.seconds)
          logger.debug("ActorSystem terminated successfully")
        catch
          case ex: Exception =>
            logger.warn("ActorSystem termination error: {}", ex.getMessage)
        // The pool closes last, after actors that might still use it have been terminated.
        try pool.close()
        catch
          case ex: Exception =>
            logger.warn("Database pool close error: {}", ex.getMessage)
        logger.info("Shutdown complete")
      }

      services
    catch
      // Only failures inside this try trigger cleanup; errors from initSecrets or earlier steps
      // propagate without it.
      case e: Exception =>
        logger.error("Initialization failed, cleaning up resources in reverse order", e)
        // Actors are not stopped here; their names are only logged, since they end with the
        // ActorSystem.
        if createdActors.nonEmpty then
          logger.warn("The following actors were created before failure and require ActorSystem termination to clean up: {}", createdActors.mkString(", "))
        if createdKnowledge then
          // Shut down only when initKnowledge completed, mirroring the hook's LearningCoordinator
          // step.
          try LearningCoordinatorSingleton.shutdown()
          catch
            case ex: Exception =>
              logger.warn("LearningCoordinator cleanup error: {}", ex.getMessage)
        if createdInstrument then
          try registry.getInstrumentManager.shutdown()
          catch
            case ex: Exception =>
              logger.warn("InstrumentManager cleanup error: {}", ex.getMessage)
        if createdPool then
          // Errors from closing the pool are swallowed without logging so the original failure is
          // the one rethrown.
          try registry.getDbPool.close()
          catch
            case _: Exception => ()
        // Rethrows the original exception after cleanup so the caller sees the real cause.
        throw e
  end startApp

end Bootstrap
