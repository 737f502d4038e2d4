/*
 * Gathers the application's actor references, stores, clients and shared mutable settings into one
 * immutable Services value that other code can take as a single dependency. Services.create
 * receives every part except the OAuth exchanger and passes each one on by name, so the exchanger
 * always falls back to its default. The atomic fields hold references to shared objects, so every
 * holder of the same Services sees changes made through them. The function fields let callers
 * check readiness, start model downloads or rebuild the cognition provider without knowing how
 * those are carried out.
 */
package unnamed

import unnamed.ConversationProtocol.ConversationCommand
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.InstrumentManager
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import com.typesafe.config.{Config => TypesafeConfig}
import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}
import scala.concurrent.Future
import unnamed.HeftyConfig.{Platform as PlatformConfig}

/**
 * Holds only the Services type and its factory, and keeps no state of its own.
 */
object ServiceDefinitions {
  /**
   * cognitionProvider and pool are private, so code outside Services and its companion reaches
   * cognition only through swappableCognitionProvider and cannot use the pool at all. The five
   * Option fields (knowledgeIndexer, modelManager, httpClient, mcpClientFactory, sseEventBus) may
   * be None, and every reader has to handle that case. The default for oAuthTokenExchanger is
   * evaluated again on each construction that leaves it out.
   */
  case class Services(
      sessionManager: ActorRef[SessionManager.Command],
      conversationManager: ActorRef[ConversationCommand],
      conversationStore: ConversationStore,
      instrumentManager: InstrumentManager,
      knowledgeStore: KnowledgeSchema,
      knowledgeManager: ActorRef[KnowledgeProtocol.KnowledgeMessage],
      knowledgeIndexer: Option[KnowledgeIndexer],
      initiativeManager: ActorRef[InitiativeActor.Command],
      bridgeManager: ActorRef[BridgeProtocol.BridgeCommand],
      platformSyncActor: ActorRef[SyncProtocol.SyncMessage],
      modelManager: Option[ModelClient],
      private val cognitionProvider: CognitionProvider,
      swappableCognitionProvider: SwappableCognitionProvider,
      swappableEmbeddingService: SwappableEmbeddingService,
      maxReflectionLoopsRef: AtomicInteger,
      contextTokenLimitRef: AtomicInteger,
      platformConfigRef: AtomicReference[PlatformConfig],
      accountInfoRef: AtomicReference[Option[AccountInfo]],
      config: HeftyConfig,
      mergedTypesafeConfig: TypesafeConfig,
      isKnowledgeReady: () => Boolean,
      isModelsReady: () => Boolean,
      ensureModels: () => Unit,
      rebuildCognitionProvider: HeftyConfig => Unit,
      providerAvailabilityRegistry: ProviderHealthTracker,
      private val pool: DatabasePool,
      httpClient: Option[HttpClient],
      mcpClientFactory: Option[McpEndpoint => Future[McpClient]],
      nlpService: ModelLoader,
      i18nService: I18nService,
      promptCatalog: PromptCatalog,
      sseEventBus: Option[SseEventBus],
      instrumentFilter: RoleBasedInstrumentFilter,
      personaStore: PersonaStore,
      oAuthTokenExchanger: GoogleOAuthApi = LiveHolder.getLive
  )

  /**
   * Adds a factory whose parameter names follow the wiring side, so callers need not know the
   * field names of Services.
   */
  object Services {

    /**
     * Assembles Services from the parts Bootstrap wired; each argument goes to the field of the
     * same meaning (the ready checks, download and config callbacks, the registry, pool, MCP client
     * factory and event bus under their field names).
     */
    def create(
        sessionManager: ActorRef[SessionManager.Command],
        conversationManager: ActorRef[ConversationCommand],
        conversationStore: ConversationStore,
        instrumentManager: InstrumentManager,
        knowledgeStore: KnowledgeSchema,
        knowledgeManager: ActorRef[KnowledgeProtocol.KnowledgeMessage],
        knowledgeIndexer: Option[KnowledgeIndexer],
        initiativeManager: ActorRef[InitiativeActor.Command],
        bridgeManager: ActorRef[BridgeProtocol.BridgeCommand],
        platformSyncActor: ActorRef[SyncProtocol.SyncMessage],
        modelManager: Option[ModelClient],
        cognitionProvider: CognitionProvider,
        swappableCognitionProvider: SwappableCognitionProvider,
        swappableEmbeddingService: SwappableEmbeddingService,
        maxReflectionLoops: AtomicInteger,
        contextTokenLimit: AtomicInteger,
        platformConfigRef: AtomicReference[PlatformConfig],
        accountInfoRef: AtomicReference[Option[AccountInfo]],
        cfg: HeftyConfig,
        mergedConfig: TypesafeConfig,
        knowledgeReadyFn: () => Boolean,
        cognitionReadyFn: () => Boolean,
        startModelDownloadFn: () => Unit,
        applyConfigFn: HeftyConfig => Unit,
        availabilityRegistry: ProviderHealthTracker,
        dbPool: DatabasePool,
        httpClient: Option[HttpClient],
        dynamicClientFactory: Option[McpEndpoint => Future[McpClient]],
        nlpService: ModelLoader,
        i18nService: I18nService,
        promptCatalog: PromptCatalog,
        eventBus: Option[SseEventBus],
        instrumentFilter: RoleBasedInstrumentFilter,
        personaStore: PersonaStore
    ): Services =
      // Named arguments matter here because several parameters share a type. maxReflectionLoops
      // and contextTokenLimit are both AtomicInteger, and knowledgeReadyFn and cognitionReadyFn
      // are both () => Boolean, so a positional swap would still compile and silently cross them.
      // The renamings to watch are cognitionReadyFn to isModelsReady, startModelDownloadFn to
      // ensureModels, applyConfigFn to rebuildCognitionProvider and dynamicClientFactory to
      // mcpClientFactory. oAuthTokenExchanger is not passed, so it takes its default.
      Services(
        sessionManager = sessionManager,
        conversationManager = conversationManager,
        conversationStore = conversationStore,
        instrumentManager = instrumentManager,
        knowledgeStore = knowledgeStore,
        knowledgeManager = knowledgeManager,
        knowledgeIndexer = knowledgeIndexer,
        initiativeManager = initiativeManager,
        bridgeManager = bridgeManager,
        platformSyncActor = platformSyncActor,
        modelManager = modelManager,
        cognitionProvider = cognitionProvider,
        swappableCognitionProvider = swappableCognitionProvider,
        swappableEmbeddingService = swappableEmbeddingService,
        maxReflectionLoopsRef = maxReflectionLoops,
        contextTokenLimitRef = contextTokenLimit,
        platformConfigRef = platformConfigRef,
        accountInfoRef = accountInfoRef,
        config = cfg,
        mergedTypesafeConfig = mergedConfig,
        isKnowledgeReady = knowledgeReadyFn,
        isModelsReady = cognitionReadyFn,
        ensureModels = startModelDownloadFn,
        rebuildCognitionProvider = applyConfigFn,
        providerAvailabilityRegistry = availabilityRegistry,
        pool = dbPool,
        httpClient = httpClient,
        mcpClientFactory = dynamicClientFactory,
        nlpService = nlpService,
        i18nService = i18nService,
        promptCatalog = promptCatalog,
        sseEventBus = eventBus,
        instrumentFilter = instrumentFilter,
        personaStore = personaStore
      )
  }
}
