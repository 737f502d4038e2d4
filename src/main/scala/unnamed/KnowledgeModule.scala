package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.ExecutionContext

/** The knowledge indexer and the hybrid retriever built on it. */
final case class KnowledgeComponents(indexer: KnowledgeIndexer, retriever: HybridKnowledgeRetriever)

/**
 * The knowledge store on the database pool, the vector indexer (sqlite-vec when its extension was
 * found, otherwise the no-op indexer) and the learning coordinator.
 */
trait KnowledgeModule extends LazyLogging:
  self: StorageModule & CognitionModule & NlpModule =>

  def getDataDir: Path
  def getCfg: HeftyConfig
  def getExecutionContext: ExecutionContext

  private lazy val knowledgeStore: KnowledgeSchema = KnowledgeSchema(getDbPool)

  private lazy val knowledgeComponents: KnowledgeComponents =
    // The vector index takes the primary embedding provider's dimension, as the embedding chain does.
    val indexer: KnowledgeIndexer = (getCfg.vecExtensionPath, getCfg.cognition.embeddingProviders.headOption) match
      case (Some(path), Some(primary)) if getCfg.knowledge.embeddingsEnabled =>
        VecKnowledgeIndexer(getDbPool, primary.embeddingDimension, path)(using getExecutionContext)
      case _ =>
        NoOpKnowledgeIndexer()
    val k = getCfg.knowledge
    val retriever = RetrieverFactory.create(
      getKnowledgeStore,
      indexer,
      getSwappableEmbeddingService,
      new KnowledgeRetrieverConfig(
        matchThreshold = k.matchThreshold,
        hybridSearchEnabled = k.retrieverHybridSearchEnabled,
        vectorWeight = k.retrieverVectorWeight,
        ftsWeight = k.retrieverFtsWeight,
        relevanceDropThreshold = k.retrieverRelevanceDropThreshold,
      )
    )
    KnowledgeComponents(indexer, retriever)

  private val knowledgeReady = new AtomicBoolean(false)

  def getKnowledgeStore: KnowledgeSchema = knowledgeStore
  def getKnowledgeComponents: KnowledgeComponents = knowledgeComponents
  def isKnowledgeReady: Boolean = knowledgeReady.get()

  /** Opens the store and the indexer and, when learning is enabled, starts the learning coordinator. */
  def initKnowledge(): Unit =
    val store = getKnowledgeStore
    val components = getKnowledgeComponents
    if getCfg.knowledge.learningEnabled then
      LearningCoordinatorSingleton.getOrCreate(
        ks = store,
        indexer = components.indexer,
        emb = getSwappableEmbeddingService,
        provider = getCognitionProvider,
        config = learningConfig(getCfg),
        nlp = Some(getNlpService),
      )
    knowledgeReady.set(true)
    logger.info("Knowledge subsystem initialized (learning={}, vector index={})",
      getCfg.knowledge.learningEnabled, getCfg.vecExtensionPath.isDefined)

  /** Learning coordinator settings taken from the knowledge and cognition configuration. */
  private def learningConfig(cfg: HeftyConfig): LearningCoordinatorConfig =
    LearningCoordinatorConfig(
      maxQueueSize = 100,
      submitTimeoutMs = cfg.knowledge.extractionTimeoutMs,
      minActionsForExtraction = cfg.knowledge.learningMinActions,
      modelId = cfg.cognition.primaryLlmProvider.textModel,
      dataDir = Some(getDataDir),
      maxInlineDocContentBytes = 64 * 1024,
      similarityThreshold = cfg.knowledge.learningSimilarityThreshold,
      conversationStore = Some(getConversationStore),
    )

  /** Applies a changed configuration to the knowledge side: the embedding chain is rebuilt. */
  def applyKnowledgeConfig(newCfg: HeftyConfig): Unit =
    swapEmbeddingService(newCfg)
    logger.info("Knowledge configuration applied: embedding providers={}",
      newCfg.cognition.embeddingProviders.map(_.embeddingModel).mkString(", "))

end KnowledgeModule
