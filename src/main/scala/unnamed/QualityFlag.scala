/*
 * Carries an item's flag strings, with circe JSON codecs derived from the field names.
 */
package unnamed

import io.circe.*, io.circe.generic.semiauto.*

case class QualityFlag(
    id: String,
    name: String,
    knowledgeType: String,
    flags: List[String]
)

object QualityFlag {
  given Encoder[QualityFlag] = deriveEncoder

  given Decoder[QualityFlag] = deriveDecoder
}
