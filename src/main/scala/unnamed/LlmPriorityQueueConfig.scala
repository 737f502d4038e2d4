/*
 * Holds the priority queue's tuning values and builds them from a Typesafe Config, falling back to
 * built-in defaults when keys are missing or unreadable.
 */
package unnamed

/**
 * Configuration for LLM request prioritization.
 * Matches hefty.cognition.priority-queue block
 */
final case class LlmPriorityQueueConfig(
  maxConcurrent: Int,
  maxQueueDepth: Int,
  enabled: Boolean,
  agingIntervalMs: Long,
  agingStep: Int
)

object LlmPriorityQueueConfig {
  def load(config: com.typesafe.config.Config): LlmPriorityQueueConfig = {
    try {
      val priorityQueueConfig = config.getConfig("hefty.cognition.priority-queue")
      // Each aging key is optional: if it is missing or mistyped, Try falls back to that key's
      // default without failing the load.
      LlmPriorityQueueConfig(
        maxConcurrent = priorityQueueConfig.getInt("max-concurrent"),
        maxQueueDepth = priorityQueueConfig.getInt("max-queue-depth"),
        enabled = priorityQueueConfig.getBoolean("enabled"),
        agingIntervalMs = scala.util.Try(priorityQueueConfig.getLong("aging-interval-ms")).toOption.getOrElse(DefaultConfig.agingIntervalMs),
        agingStep = scala.util.Try(priorityQueueConfig.getInt("aging-step")).toOption.getOrElse(DefaultConfig.agingStep)
      )
    } catch {
      // A ConfigException from the block or any of the three required keys discards every value
      // read and returns DefaultConfig whole. For example, a missing max-queue-depth also drops a
      // configured max-concurrent.
      case _: com.typesafe.config.ConfigException => DefaultConfig
    }
  }

  /**
   * Defaults are two concurrent requests, 100 queued, enabled, an aging interval of 15000 ms and
   * an aging step of 1.
   */
  private val DefaultConfig = LlmPriorityQueueConfig(
    maxConcurrent = 2,
    maxQueueDepth = 100,
    enabled = true,
    agingIntervalMs = 15000,
    agingStep = 1
  )
}
