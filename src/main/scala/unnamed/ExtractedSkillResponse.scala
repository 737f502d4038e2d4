/*
 * Holds a skill record decoded from JSON, where the three list fields become empty lists when
 * their keys are missing.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.Configuration

final case class ExtractedSkillResponse(
    name:                 String,
    description:          String,
    category:             String,
    triggerConditions:    List[String] = List.empty,
    keywords:             List[String] = List.empty,
    guidance:             String,
    requiredInstruments:  List[String] = List.empty
)

object ExtractedSkillResponse {
  /**
   * Using withDefaults lets missing list keys take the empty defaults instead of failing the
   * decode; the default configuration keeps the JSON keys identical to the field names.
   */
  given Decoder[ExtractedSkillResponse] = ConfiguredDecoder.derived[ExtractedSkillResponse](using Configuration.default.withDefaults)
}
