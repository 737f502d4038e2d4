package unnamed

import unnamed.KnowledgeItemDetail.given
import io.circe.{ Decoder, Encoder }
import io.circe.derivation.{ Configuration, ConfiguredDecoder, ConfiguredEncoder }

/** Response wrapper for fetching a single knowledge item.
  *
  * @param item the fetched knowledge item
  */
final case class KnowledgeGetResponse(item: KnowledgeItemDetail)

/** JSON encoding and decoding support for `KnowledgeGetResponse`. */
object KnowledgeGetResponse {

  /**
   * Derived with circe's default configuration, so JSON field names match the Scala names; the
   * `KnowledgeItemDetail` codec comes from the mapper import.
   */
  given Encoder[KnowledgeGetResponse] =
    ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[KnowledgeGetResponse] =
    ConfiguredDecoder.derived(using Configuration.default)
}
