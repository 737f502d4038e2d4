/*
 * Carries four counts from a rebuild-embeddings run, with circe JSON codecs derived under the
 * default configuration, so field names become the JSON keys unchanged.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

final case class KnowledgeRebuildEmbeddingsResponse(
  processed: Int,
  errors: Int,
  activitiesProcessed: Int,
  activitiesErrors: Int
)

/**
 * JSON codecs for the rebuild-embeddings response.
 */
object KnowledgeRebuildEmbeddingsResponse:

  given Encoder[KnowledgeRebuildEmbeddingsResponse] =
    ConfiguredEncoder.derived[KnowledgeRebuildEmbeddingsResponse](using Configuration.default)

  /**
   * No field has a default, so decoding fails if any of the four keys is missing or not an
   * integer.
   */
  given Decoder[KnowledgeRebuildEmbeddingsResponse] =
    ConfiguredDecoder.derived[KnowledgeRebuildEmbeddingsResponse](using Configuration.default)
