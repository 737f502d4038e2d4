/*
 * Holds a model provider's fixed description (connection defaults, capability flags, recommended
 * models and default tuning values) and turns it into JSON. The hand-written circe encoder writes
 * each field under its own name, in declaration order. It relies on the `RecommendedModel` encoder
 * brought in by the given import for both model lists. `create` builds an instance from the same
 * eighteen values.
 */
package unnamed

import io.circe.{ Encoder, Json }

import RecommendedModel.given

/**
 * Plain immutable value with no validation, so any string or number, including empty or negative,
 * is kept as given. The three `Option` fields mark defaults that a provider may leave unset.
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

object ProviderDefinition:

  /**
   * `None` options are written as explicit JSON `null` rather than dropped, so every key is always
   * present. `Json.fromDoubleOrNull` also yields `null` for a NaN or infinite `Some`, so
   * `Some(Double.NaN)` and `None` serialize alike.
   */
  given Encoder[ProviderDefinition] = Encoder.instance { definition =>
    // Both model lists go through the summoned `RecommendedModel` encoder. An empty list becomes
    // `[]`, not `null`.
    Json.obj(
      "id" -> Json.fromString(definition.id),
      "name" -> Json.fromString(definition.name),
      "backend" -> Json.fromString(definition.backend),
      "local" -> Json.fromBoolean(definition.local),
      "defaultUrl" -> Json.fromString(definition.defaultUrl),
      "needsApiKey" -> Json.fromBoolean(definition.needsApiKey),
      "supportsModelListing" -> Json.fromBoolean(definition.supportsModelListing),
      "supportsEmbedding" -> Json.fromBoolean(definition.supportsEmbedding),
      "recommendedModels" -> Json.fromValues(definition.recommendedModels.map(summon[Encoder[RecommendedModel]].apply)),
      "recommendedEmbeddingModels" -> Json.fromValues(
        definition.recommendedEmbeddingModels.map(summon[Encoder[RecommendedModel]].apply)
      ),
      "defaultTextModel" -> Json.fromString(definition.defaultTextModel),
      "defaultEmbeddingModel" -> Json.fromString(definition.defaultEmbeddingModel),
      "defaultKeepAliveMinutes" -> Json.fromInt(definition.defaultKeepAliveMinutes),
      "defaultStreamMaxTokens" -> Json.fromInt(definition.defaultStreamMaxTokens),
      "defaultContextTokenLimit" -> Json.fromInt(definition.defaultContextTokenLimit),
      "defaultTemperature" -> definition.defaultTemperature.fold(Json.Null)(Json.fromDoubleOrNull),
      "defaultTopP" -> definition.defaultTopP.fold(Json.Null)(Json.fromDoubleOrNull),
      "defaultMaxConcurrentRequests" -> definition.defaultMaxConcurrentRequests.fold(Json.Null)(Json.fromInt)
    )
  }

  /**
   * Takes the same parameters in the same order as the constructor and adds no defaults or checks.
   */
  def create
    (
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
      defaultMaxConcurrentRequests: Option[Int]
    ): ProviderDefinition =
    // Named arguments bind each value to its field by name, so reordering constructor fields
    // cannot silently swap same-typed values such as the three `Int` defaults.
    ProviderDefinition(
      id = id,
      name = name,
      backend = backend,
      local = local,
      defaultUrl = defaultUrl,
      needsApiKey = needsApiKey,
      supportsModelListing = supportsModelListing,
      supportsEmbedding = supportsEmbedding,
      recommendedModels = recommendedModels,
      recommendedEmbeddingModels = recommendedEmbeddingModels,
      defaultTextModel = defaultTextModel,
      defaultEmbeddingModel = defaultEmbeddingModel,
      defaultKeepAliveMinutes = defaultKeepAliveMinutes,
      defaultStreamMaxTokens = defaultStreamMaxTokens,
      defaultContextTokenLimit = defaultContextTokenLimit,
      defaultTemperature = defaultTemperature,
      defaultTopP = defaultTopP,
      defaultMaxConcurrentRequests = defaultMaxConcurrentRequests
    )
