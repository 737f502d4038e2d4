/*
 * Describes one item with checklist results, suggested fixes and a Float overall score, plus circe
 * codecs derived under the default configuration.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.Configuration

/**
 * These givens are not found automatically; callers must import RefineItem.given.
 */

case class RefineItem(
    id: String,
    name: String,
    knowledgeType: String,
    category: String,
    checklistResults: List[ChecklistResult],
    suggestedFixes: List[SuggestedFix],
    overallScore: Float
)

object RefineItem:
  import io.circe.derivation.ConfiguredEncoder
  /**
   * JSON keys match the field names exactly, and ChecklistResult and SuggestedFix need their own
   * codecs for this to compile.
   */
  given Encoder[RefineItem] = ConfiguredEncoder.derived[RefineItem](using Configuration.default)

  import io.circe.derivation.ConfiguredDecoder
  given Decoder[RefineItem] = ConfiguredDecoder.derived[RefineItem](using Configuration.default)
