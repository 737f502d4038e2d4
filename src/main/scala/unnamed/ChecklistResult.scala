/*
 * Records whether one checklist criterion passed, along with a detail note, and supplies circe
 * JSON codecs for it.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

/**
 * Result of evaluating a single checklist criterion.
 */
final case class ChecklistResult(
  criterion: String,
  passed: Boolean,
  detail: String
)

object ChecklistResult {
  
  /**
   * Maps item and note positionally onto criterion and detail, with no checks on the values.
   */
  def create(item: String, passed: Boolean, note: String): ChecklistResult =
    ChecklistResult(item, passed, note)
  
  /**
   * The default configuration keeps field names as written, so the JSON keys are criterion, passed
   * and detail.
   */
  given Encoder[ChecklistResult] = 
    ConfiguredEncoder.derived[ChecklistResult](using Configuration.default)
  
  given Decoder[ChecklistResult] = 
    ConfiguredDecoder.derived[ChecklistResult](using Configuration.default)
}
