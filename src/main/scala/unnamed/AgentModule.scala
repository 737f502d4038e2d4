/*
 * Builds the agent's two long-lived system actors on top of the storage, cognition, instrument,
 * knowledge, session and platform modules it is mixed with. The conversation manager gets an
 * execution config that forwards instrument calls to the instrument manager, and a conversation
 * config that carries the knowledge, embedding, NLP and session services. The initiative manager
 * is handed the conversation manager, and once it is spawned, instruments that target it are built
 * and registered with the instrument manager. Both actors are lazy vals, so each is spawned once,
 * on first access.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Props}

import java.nio.file.Path

/**
 * The agent's actors: the conversation manager (which runs the cognition loop with the instruments)
 * and the initiative manager, whose instruments are registered once it exists.
 */
trait AgentModule extends LazyLogging:
  // The self-type limits mixing to classes that also provide these modules, which supply getters
  // such as getInstrumentManager, getKnowledgeStore and getI18nService.
  self: StorageModule & CognitionModule & InstrumentModule & KnowledgeModule & KnowledgeActorModule & SessionModule & I18nModule & NlpModule & PlatformModule =>

  def getDataDir: Path
  def getCfg: HeftyConfig
  def getActorSystem: ActorSystem[?]
  def getSseEventBus: SseEventBus

  /** How the cognition loop reaches the instruments and its limits. */
  private def executionConfig: ActivityMessages.ExecutionConfig =
    // The limit and instrument list are functions read on each call, so later changes to the
    // reflection-loop limit or to the registered instruments are seen, while actionTimeoutBufferMs
    // and the public URL are read once, when the config is built.
    ActivityMessages.ExecutionConfig(
      maxReflectionLoops = () => getMaxReflectionLoops.get(),
      instrumentInvoker = (name, input, context) => getInstrumentManager.invoke(name, input, context),
      availableInstruments = () => getInstrumentManager.instrumentInfos(),
      dataDir = Some(getDataDir),
      resolveMaxTimeout = name => getInstrumentManager.resolveMaxTimeout(name),
      actionTimeoutBufferMs = getInstrumentManager.timeoutConfig.actionTimeoutBufferMs,
      externalBaseUrl = getCfg.http.publicUrl,
      instrumentFilter = Some(getInstrumentFilter),
      availablePromptInstruments = None,
      keywordCatalog = None,
      accountInfoRef = getAccountInfoRef,
    )

  /** The conversation settings with the knowledge services the conversation loop consults. */
  private def conversationConfig: ConversationProtocol.ConversationConfig =
    val c = getCfg
    val k = c.knowledge
    ConversationProtocol.ConversationConfig(
      maxRecentActivities = c.conversation.maxRecentActivities,
      contextTokenLimit = () => getContextTokenLimit.get(),
      idleArchiveHours = c.conversation.idleArchiveHours,
      enrichmentTimeoutMs = c.conversation.enrichmentTimeoutMs,
      reasoningTimeoutMs = c.conversation.reasoningTimeoutMs,
      knowledgeRetriever = Some(getKnowledgeComponents.retriever),
      knowledgeFeatureFlags = Some(KnowledgeFeatureFlags(k.embeddingsEnabled, k.enrichmentEnabled, k.deduplicationEnabled)),
      embeddingService = Some(getSwappableEmbeddingService),
      sessionManager = Some(getSessionManager),
      semanticCandidateLimit = k.semanticCandidateLimit,
      semanticMaxRecalls = k.semanticMaxRecalls,
      semanticMinScore = k.semanticMinScore,
      nlpService = Some(getNlpService),
      knowledgeStore = Some(getKnowledgeStore),
      i18nService = getI18nService,
      enrichmentMaxPerType = k.enrichmentMaxPerType,
    )

  /** The session and knowledge managers are started first, as the conversation loop uses both. */
  private lazy val conversationManager: ActorRef[ConversationProtocol.ConversationCommand] =
    // The results are discarded; the calls are made only for their side effect of getting both
    // managers in place before the actor is spawned.
    getSessionManager
    getKnowledgeManager
    getActorSystem.systemActorOf(
      ConversationManager.make(
        getDataDir,
        conversationConfig,
        getCognitionProvider,
        executionConfig,
        Some(getConversationStore)
      ),
      "conversation-manager",
      Props.empty
    )

  private lazy val initiativeManager: ActorRef[InitiativeActor.Command] =
    val c = getCfg
    // The derived limits use integer division and a floor. For example, a reasoningTimeoutMs of
    // 30000 gives 0 minutes, raised to 1, and 150000 gives 2. A per-phase backstop of 20 gives 100
    // total activities.
    val config = InitiativeActor.ManagerConfig(
      cognitionProvider = Some(getCognitionProvider),
      conversationManager = Some(conversationManager),
      conversationStore = Some(getConversationStore),
      sessionManager = Some(getSessionManager),
      dataDir = Some(getDataDir),
      instruments = () => getInstrumentManager.instrumentInfos(),
      keywordCatalog = None,
      orchestratorConfig = OrchestratorEvents.OrchestratorConfig(
        activityTimeoutMinutes = math.max(1, c.conversation.reasoningTimeoutMs / 60000),
        maxTotalActivities = c.initiatives.maxActivitiesPerPhaseBackstop * 5,
        maxConsecutiveFailures = 3,
        progressCheckIntervalSeconds = 60,
        maxDecompositionRetries = 2,
        nextActionRetryBaseMs = 5000L,
        controlHistoryTokenBudget = c.initiatives.controlHistoryTokenBudget,
      ),
      sseEventBus = Some(getSseEventBus),
      personaStore = Some(getPersonaStore),
      knowledgeStore = Some(getKnowledgeStore),
      i18nService = getI18nService,
    )
    val ref = getActorSystem.systemActorOf(
      InitiativeManagerActor.manager(getInitiativeStore, config),
      "initiative-manager",
      Props.empty
    )
    // This registration needs the spawned ref, so it must follow the spawn. It runs only once
    // because the lazy val body is evaluated once, and the actor system's scheduler is supplied as
    // the given.
    AgentInstruments.createInstruments(ref)(using getActorSystem.scheduler)
      .foreach(getInstrumentManager.register)
    ref

  /** Also starts the initiative manager, which is built on the conversation manager. */
  def getConversationManager: ActorRef[ConversationProtocol.ConversationCommand] =
    // Forcing the initiative manager here means its instruments are registered by the time a
    // caller first gets the conversation manager. Its result is unused, and since it refers back
    // to conversationManager, that value is built first.
    val ref = conversationManager
    getInitiativeManager
    ref

  def getInitiativeManager: ActorRef[InitiativeActor.Command] = initiativeManager

end AgentModule
