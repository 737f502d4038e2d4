package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import org.apache.pekko.actor.typed.ActorSystem

import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * The model providers: the per-entry LLM and embedding clients, the model manager that lists and
 * pulls models, the availability registry, the LLM priority queue and the HTTP/MCP clients of the
 * dynamic instruments.
 */
trait ProviderModule extends LazyLogging:

  def getCfg: HeftyConfig
  def getMergedTypesafeConfig: com.typesafe.config.Config
  def getActorSystem: ActorSystem[?]
  def getExecutionContext: ExecutionContext

  /** The configuration in force; applyConfig replaces it. */
  def getCurrentCfg: HeftyConfig

  private lazy val availabilityRegistry: ProviderHealthTracker = new ProviderHealthTracker()

  private lazy val priorityQueue: LlmPriorityQueue =
    new LlmPriorityQueue(LlmPriorityQueueConfig.load(getMergedTypesafeConfig))(using getExecutionContext)

  private lazy val modelManager: OptionalModelProvider =
    val primary = getCfg.cognition.primaryLlmProvider
    OptionalModelProvider(Some(createModelManager(primary.baseUrl, primary.provider, primary.backend, primary.textApiKey)))

  private lazy val dynamicHttpClient: DynamicHttpClient = ClientFactory.create()

  private val modelsReady = new AtomicBoolean(false)
  private val downloadRunning = new AtomicBoolean(false)

  def getProviderAvailabilityRegistry: ProviderHealthTracker = availabilityRegistry
  def getModelManager: Option[ModelClient] = Some(modelManager)
  def getDynamicHttpClient: DynamicHttpClient = dynamicHttpClient
  def isCognitionReady: Boolean = modelsReady.get()

  /**
   * Model manager for one provider: Ollama servers are driven through their own API (list, pull,
   * show); any other backend manages its models itself and is only probed.
   */
  def createModelManager(baseUrl: String, providerName: String, backend: String, apiKey: Option[String]): ModelClient =
    if backend == "ollama" then
      OllamaClientAdapter(OllamaClient(baseUrl)(using getActorSystem))(using getExecutionContext)
    else
      RemoteModelProvider(baseUrl, providerName, apiKey)(using getExecutionContext)

  /** Rebuilds the model manager for the primary provider of the given configuration. */
  protected def swapModelManager(cfg: HeftyConfig): Unit =
    val primary = cfg.cognition.primaryLlmProvider
    modelManager.ref.set(Some(createModelManager(primary.baseUrl, primary.provider, primary.backend, primary.textApiKey)))
    modelsReady.set(false)

  /** Client for an MCP endpoint of the dynamic instruments. */
  def createDynamicClient(endpoint: McpEndpoint): Future[McpClient] =
    McpClientFactory.connect(endpoint)(using getExecutionContext)

  /** The LLM client of one configured provider, sharing the priority queue. */
  def createCognitionProvider(config: LlmConfig): CognitionProvider =
    RetryPolicy.create(config, Some(priorityQueue), getActorSystem)

  /** The embedding client of one configured embedding entry. */
  def createEmbeddingService(entry: HeftyConfig.EmbeddingProviderEntry): EmbeddingService =
    val config = EmbeddingConfig(
      cacheMaxSize = 10000,
      cacheExpireMinutes = 60,
      maxRetries = 3,
      retryDelayMs = 1000,
      batchSize = 32,
      keepAliveMinutes = getCfg.cognition.primaryLlmProvider.keepAliveMinutes,
      dimension = entry.embeddingDimension,
    )
    if entry.backend == "ollama" then
      OllamaEmbeddingClient(entry.baseUrl, entry.embeddingModel, config, Some(entry.embeddingDimension))
    else
      OpenAiEmbeddingClient(entry.baseUrl, entry.embeddingModel, entry.embeddingApiKey, config, Some(entry.embeddingDimension))

  /**
   * Pulls the primary text model and the Ollama-served embedding models in the background. The
   * models count as ready once every pull succeeded; a second call while one runs does nothing.
   */
  def startModelDownload(): Unit =
    if downloadRunning.compareAndSet(false, true) then
      given ExecutionContext = getExecutionContext
      val cfg = getCurrentCfg
      val manager = modelManager
      val textModel = cfg.cognition.primaryLlmProvider.textModel
      val embeddingModels = cfg.cognition.embeddingProviders.filter(_.backend == "ollama").map(_.embeddingModel)
      val models = (textModel :: embeddingModels).filter(_.nonEmpty).distinct
      logger.info("Starting model download: {}", models.mkString(", "))
      val pulls = models.map { name =>
        manager.pullModel(name, p => logger.debug("Pull {}: {} {}/{}", name, p.status, p.completed.getOrElse(0L), p.total.getOrElse(0L)))
          .recover { case e =>
            logger.warn("Model download failed for {}: {}", name, e.getMessage)
            false
          }
      }
      Future.sequence(pulls).onComplete {
        case Success(results) =>
          modelsReady.set(results.forall(identity))
          downloadRunning.set(false)
          logger.info("Model download finished (ready={})", modelsReady.get())
        case Failure(e) =>
          downloadRunning.set(false)
          logger.warn("Model download failed: {}", e.getMessage)
      }

end ProviderModule
