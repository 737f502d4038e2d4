/*
 * Holds the cognition settings as one immutable value: provider lists, loop, timeout,
 * circuit-breaker and stream limits, and optional sampling parameters.
 */
package unnamed

case class CognitionConfig(
    llmProviders: List[LlmProviderConfig],
    embeddingProviders: List[EmbeddingProviderConfig],
    maxReflectionLoops: Int,
    reasoningTimeoutMs: Int,
    circuitBreakerMaxFailures: Int,
    circuitBreakerResetTimeoutMs: Long,
    maxConcurrentStreams: Int,
    streamQueueTimeoutMs: Long,
    temperature: Option[Double],
    topP: Option[Double],
    configuredAt: Option[String]
)
