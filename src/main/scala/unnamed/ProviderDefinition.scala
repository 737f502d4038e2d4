package unnamed

/**
 * Case class equality compares every field, including both model lists, so entries that differ in
 * any default are distinct.
 */
case class ProviderDefinition(
  id: String,
  name: String,
  backend: String,
  local: Boolean,
  defaultUrl: String,
  needsApiKey: Boolean,
  supportsModelListing: Boolean,
  supportsEmbedding: Boolean,
  recommendedModels: List[RecommendedModel],
  recommendedEmbeddingModels: List[RecommendedModel],
  defaultTextModel: String,
  defaultEmbeddingModel: String,
  defaultKeepAliveMinutes: Int,
  defaultStreamMaxTokens: Int,
  defaultContextTokenLimit: Int,
  defaultTemperature: Option[Double],
  defaultTopP: Option[Double],
  defaultMaxConcurrentRequests: Option[Int],
)
