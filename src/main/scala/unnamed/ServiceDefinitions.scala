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
import unnamed.HeftyConfig.Platform2

object ServiceDefinitions {
  /**
   * Fields typed AtomicInteger or AtomicReference are shared holders, and copy() passes the same
   * instances, so a setting written through one copy is seen by every copy. cognitionProvider and
   * pool are private vals, so code outside Services cannot read them by name. The default for
   * oAuthTokenExchanger, LiveHolder.getLive, is evaluated again at each construction that omits
   * it.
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
      platformConfigRef: AtomicReference[Platform2],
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
}
