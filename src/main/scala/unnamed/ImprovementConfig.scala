/*
 * Holds tuning numbers (batch sizes, concurrency, a duplicate threshold, a cluster cap and an
 * unused-days limit), with a private companion preset.
 */
package unnamed

case class ImprovementConfig(
    enrichBatchSize: Int = 10,
    refineBatchSize: Int,
    dedupConcurrency: Int = 2,
    duplicateThreshold: Float,
    maxDuplicateClusters: Int,
    private val refineAutoApply: Boolean = false,
    unusedThresholdDays: Int = 30
)

object ImprovementConfig {

  /**
   * Fills the three fields that have no default: refineBatchSize 5, duplicateThreshold 0.82,
   * maxDuplicateClusters 5.
   */
  private val default: ImprovementConfig = ImprovementConfig(
    enrichBatchSize = 10,
    refineBatchSize = 5,
    dedupConcurrency = 2,
    duplicateThreshold = 0.82f,
    maxDuplicateClusters = 5,
    refineAutoApply = false,
    unusedThresholdDays = 30
  )
}
