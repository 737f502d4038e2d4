/*
 * Wraps a list of id strings, encoded and decoded as a JSON object through derived circe codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}

final case class KnowledgeConsolidateRequest(ids: List[String])

object KnowledgeConsolidateRequest {
  given Encoder[KnowledgeConsolidateRequest] = Encoder.AsObject.derived
  given Decoder[KnowledgeConsolidateRequest] = Decoder.derived
}
