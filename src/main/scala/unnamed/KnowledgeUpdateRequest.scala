/*
 * Holds a partial update to a knowledge entry, keyed by id, with circe JSON codecs derived from
 * its fields; every other field is an Option that defaults to None.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

case class KnowledgeUpdateRequest(
  id: String,
  name: Option[String] = None,
  description: Option[String] = None,
  category: Option[String] = None,
  guidance: Option[String] = None,
  indicators: Option[List[String]] = None,
  triggerConditions: Option[List[String]] = None,
  keywords: Option[List[String]] = None,
  requiredInstruments: Option[List[String]] = None,
  aliases: Option[List[String]] = None,
  statements: Option[List[StatementInput]] = None,
  status: Option[String] = None
)

object KnowledgeUpdateRequest {
  given Encoder[KnowledgeUpdateRequest] = deriveEncoder
  /**
   * The derived decoder reads an absent or null key for an Option field as None, and the derived
   * encoder writes None as JSON null.
   */
  given Decoder[KnowledgeUpdateRequest] = deriveDecoder
}
