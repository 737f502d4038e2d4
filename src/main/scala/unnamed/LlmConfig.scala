package unnamed

/** Everything one [[LlmHttpClient]] needs to reach one configured LLM provider.
  *
  * @param label                 stable name of the provider in logs and in the fallback chain
  * @param provider              catalog id, e.g. "ollama", "openai-compatible", "anthropic"
  * @param backend               wire format, e.g. "ollama", "openai", "anthropic", "tensorfold"
  * @param maxConcurrentRequests cap on this provider's requests in flight, for the LlmPriorityQueue
  *                              given to its client; None keeps the queue's own cap
  * @param requestTimeoutMs      longest wait for a complete answer, or between two stream chunks
  * @param maxRetries            further attempts after a retryable failure (see RetryPolicy.isRetryable)
  */
final case class LlmConfig(
  label: String,
  provider: String,
  backend: String,
  baseUrl: String,
  textModel: String,
  apiKey: Option[String],
  temperature: Option[Double],
  topP: Option[Double],
  keepAliveMinutes: Int,
  streamMaxTokens: Int,
  contextTokenLimit: Int,
  think: Option[Boolean],
  maxConcurrentRequests: Option[Int],
  requestTimeoutMs: Long,
  circuitBreakerMaxFailures: Int,
  circuitBreakerResetTimeoutMs: Long,
  maxConcurrentStreams: Int,
  streamQueueTimeoutMs: Long,
  maxRetries: Int = 2
)

/** Builds [[LlmConfig]]s from the loaded configuration, one per `cognition.llm-providers` entry. */
object LlmConfigFactory:

  /** The provider's backend as ProviderCatalog knows it, else the configured one. */
  private def backendOf(entry: HeftyConfig.LlmProviderEntry): String =
    ProviderCatalog.findById(entry.provider).map(_.backend).getOrElse(entry.backend)

  def fromEntry(entry: HeftyConfig.LlmProviderEntry, config: HeftyConfig): LlmConfig =
    LlmConfig(
      label = s"${entry.provider}/${entry.textModel}@${entry.baseUrl}",
      provider = entry.provider,
      backend = backendOf(entry),
      baseUrl = entry.baseUrl,
      textModel = entry.textModel,
      apiKey = entry.textApiKey.map(_.trim).filter(_.nonEmpty),
      temperature = entry.temperature,
      topP = entry.topP,
      keepAliveMinutes = entry.keepAliveMinutes,
      streamMaxTokens = entry.streamMaxTokens,
      contextTokenLimit = entry.contextTokenLimit,
      think = entry.think,
      maxConcurrentRequests = entry.maxConcurrentRequests,
      requestTimeoutMs = config.conversation.reasoningTimeoutMs.toLong,
      circuitBreakerMaxFailures = config.cognition.circuitBreakerMaxFailures,
      circuitBreakerResetTimeoutMs = config.cognition.circuitBreakerResetTimeoutMs,
      maxConcurrentStreams = config.cognition.maxConcurrentStreams,
      streamQueueTimeoutMs = config.cognition.streamQueueTimeoutMs
    )

  /** One config per configured LLM provider, primary first. */
  def fromConfig(config: HeftyConfig): List[LlmConfig] =
    config.cognition.llmProviders.map(fromEntry(_, config))

  /** The key under which the ProviderHealthTracker records this provider's availability. */
  def healthKey(llm: LlmConfig): ProviderHealthTracker.Key =
    ProviderHealthTracker.Key(ProviderHealthTracker.ProviderKind.Llm, llm.provider, llm.baseUrl, llm.textModel)
