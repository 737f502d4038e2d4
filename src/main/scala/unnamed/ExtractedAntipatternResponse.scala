/*
 * Decodes a JSON antipattern record through circe's configured derivation.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.{ ConfiguredDecoder, Configuration }

case class ExtractedAntipatternResponse(
  name: String,
  description: String,
  category: String,
  indicators: List[String] = List.empty,
  keywords: List[String] = List.empty,
  consequence: String,
  mitigation: String,
  severity: String = "medium"
)

object ExtractedAntipatternResponse {
  given Decoder[ExtractedAntipatternResponse] =
    // withDefaults turns absent indicators or keywords into empty lists and absent severity into
    // "medium"; the other five fields stay required.
    ConfiguredDecoder.derived[ExtractedAntipatternResponse](using Configuration.default.withDefaults)
}
