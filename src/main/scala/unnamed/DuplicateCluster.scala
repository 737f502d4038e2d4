/*
 * Holds one group of duplicate items with a circe JSON encoder and decoder, so the group can be
 * written to and read from JSON.
 */
package unnamed

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/**
 * The constructor is visible only inside package unnamed.
 */
final case class DuplicateCluster private[unnamed] (ids: List[String],
                                                    names: List[String],
                                                    knowledgeType: String,
                                                    similarityScore: Float)

object DuplicateCluster {
  /**
   * The derived codecs use the field names as the JSON keys.
   */
  given io.circe.Encoder[DuplicateCluster] = deriveEncoder[DuplicateCluster]
  given io.circe.Decoder[DuplicateCluster] = deriveDecoder[DuplicateCluster]
}
