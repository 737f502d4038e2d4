package unnamed

/** Feature flags used to selectively enable or disable knowledge features.
  *
  * @param embeddingsEnabled    whether embeddings are enabled
  * @param enrichmentEnabled    whether enrichment is enabled
  * @param deduplicationEnabled whether deduplication is enabled
  */
final case class KnowledgeFeatureFlags(
    embeddingsEnabled: Boolean,
    enrichmentEnabled: Boolean,
    deduplicationEnabled: Boolean
)

/** Convenience accessors for the predefined `KnowledgeFeatureFlags` settings. */
object KnowledgeFeatureFlags {

  /** Default: all features enabled. */
  val default: KnowledgeFeatureFlags = KnowledgeFeatureFlags(
    embeddingsEnabled = true,
    enrichmentEnabled = true,
    deduplicationEnabled = true
  )

  /** All knowledge features disabled. */
  private val disabled: KnowledgeFeatureFlags = KnowledgeFeatureFlags(
    embeddingsEnabled = false,
    enrichmentEnabled = false,
    deduplicationEnabled = false
  )
}
