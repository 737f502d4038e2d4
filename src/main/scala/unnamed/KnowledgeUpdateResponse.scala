/*
 * Reports an update result for one id as two flags, with circe JSON codecs derived from its
 * fields.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

case class KnowledgeUpdateResponse(id: String, updated: Boolean, reembedded: Boolean)

object KnowledgeUpdateResponse {
  given Encoder[KnowledgeUpdateResponse] = deriveEncoder
  given Decoder[KnowledgeUpdateResponse] = deriveDecoder
}
