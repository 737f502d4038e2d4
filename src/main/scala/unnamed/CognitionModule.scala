package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import org.apache.pekko.actor.Cancellable
import org.apache.pekko.actor.typed.ActorSystem

import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}

/**
 * The cognition provider chain (the configured LLM providers behind a fallback decorator, held in
 * a swappable wrapper), the embedding chain likewise, the reflection and context limits, and the
 * background watch that rechecks provider availability.
 */
trait CognitionModule extends LazyLogging:
  self: ProviderModule =>

  def getCfg: HeftyConfig
  def getActorSystem: ActorSystem[?]
  def getExecutionContext: ExecutionContext

  private lazy val currentCfg: AtomicReference[HeftyConfig] = AtomicReference(getCfg)

  private lazy val swappableCognitionProvider: SwappableCognitionProvider =
    SwappableCognitionProvider(buildCognitionProvider(getCfg))

  private lazy val swappableEmbeddingService: SwappableEmbeddingService =
    SwappableEmbeddingService(buildEmbeddingService(getCfg))

  private lazy val maxReflectionLoops: AtomicInteger = AtomicInteger(getCfg.cognition.maxReflectionLoops)

  private lazy val contextTokenLimit: AtomicInteger =
    AtomicInteger(getCfg.cognition.primaryLlmProvider.contextTokenLimit)

  /** Started on first access; rechecks every configured LLM provider once a minute. */
  private lazy val cognitionWatch: Cancellable =
    val firstCheck = AtomicBoolean(true)
    getActorSystem.scheduler.scheduleWithFixedDelay(0.seconds, 60.seconds) { () =>
      val source =
        if firstCheck.getAndSet(false) then ProviderHealthTracker.CheckSource.Warmup
        else ProviderHealthTracker.CheckSource.Recheck
      checkProviders(getCurrentCfg, source)
    }(using getExecutionContext)

  def getCurrentCfg: HeftyConfig = currentCfg.get()
  def getCognitionProvider: CognitionProvider = swappableCognitionProvider
  def getSwappableCognitionProvider: SwappableCognitionProvider = swappableCognitionProvider
  def getSwappableEmbeddingService: SwappableEmbeddingService = swappableEmbeddingService
  def getMaxReflectionLoops: AtomicInteger = maxReflectionLoops
  def getContextTokenLimit: AtomicInteger = contextTokenLimit
  def getCognitionWatchStart: Cancellable = cognitionWatch

  /** Registry key of an LLM entry. */
  private def llmKey(e: HeftyConfig.LlmProviderEntry): ProviderHealthTracker.Key =
    ProviderHealthTracker.Key(ProviderHealthTracker.ProviderKind.Llm, e.provider, e.baseUrl, e.textModel)

  /** Registry key of an embedding entry. */
  private def embeddingKey(e: HeftyConfig.EmbeddingProviderEntry): ProviderHealthTracker.Key =
    ProviderHealthTracker.Key(ProviderHealthTracker.ProviderKind.Embedding, e.provider, e.baseUrl, e.embeddingModel)

  /** The configured LLM providers in order, behind the fallback decorator. */
  private def buildCognitionProvider(cfg: HeftyConfig): CognitionProvider =
    val configs = LlmConfigFactory.fromConfig(cfg)
    FallbackCognitionProvider(
      providers = configs.map(c => (createCognitionProvider(c), c.label)),
      registry = Some(getProviderAvailabilityRegistry),
      registryKeys = configs.map(c => c.label -> LlmConfigFactory.healthKey(c)).toMap,
      registryGateTtlMs = cfg.cognition.circuitBreakerResetTimeoutMs,
      clock = () => System.currentTimeMillis(),
    )

  /**
   * The configured embedding providers in order, behind the fallback decorator; the index
   * dimension is the first entry's. With no embedding provider the local hash embedder is used.
   */
  private def buildEmbeddingService(cfg: HeftyConfig): EmbeddingService =
    val entries = cfg.cognition.embeddingProviders
    if entries.isEmpty then LocalHashEmbedder()
    else
      FallbackEmbeddingService(
        providers = entries.map(e => (createEmbeddingService(e), embeddingKey(e).keyString)),
        indexDimension = entries.head.embeddingDimension,
        registry = Some(getProviderAvailabilityRegistry),
        registryKeys = entries.map(e => embeddingKey(e).keyString -> embeddingKey(e)).toMap,
      )

  /** Probes each configured LLM provider and records the outcome in the availability registry. */
  private def checkProviders(cfg: HeftyConfig, source: ProviderHealthTracker.CheckSource): Unit =
    given ExecutionContext = getExecutionContext
    cfg.cognition.llmProviders.foreach { e =>
      createModelManager(e.baseUrl, e.provider, e.backend, e.textApiKey).ping().onComplete {
        case Success(available) =>
          getProviderAvailabilityRegistry.recordCheck(llmKey(e), available, source, e.backend,
            if available then None else Some(s"${e.provider} at ${e.baseUrl} is not reachable"))
        case Failure(err) =>
          getProviderAvailabilityRegistry.recordCheck(llmKey(e), available = false, source, e.backend, Option(err.getMessage))
      }
    }

  /**
   * Applies a changed cognition configuration without a restart: the provider chain and model
   * manager are rebuilt and swapped in, and the limits take the new values.
   */
  def applyConfig(newCfg: HeftyConfig): Unit =
    currentCfg.set(newCfg)
    swappableCognitionProvider.ref.set(buildCognitionProvider(newCfg))
    maxReflectionLoops.set(newCfg.cognition.maxReflectionLoops)
    contextTokenLimit.set(newCfg.cognition.primaryLlmProvider.contextTokenLimit)
    swapModelManager(newCfg)
    logger.info("Cognition configuration applied: provider={}, model={}",
      newCfg.cognition.primaryLlmProvider.provider, newCfg.cognition.primaryLlmProvider.textModel)

  /** Rebuilds the embedding chain from a changed configuration and swaps it in. */
  protected def swapEmbeddingService(newCfg: HeftyConfig): Unit =
    swappableEmbeddingService.ref.set(buildEmbeddingService(newCfg))

end CognitionModule
