package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import java.time.Instant

/** Full detail view of any knowledge item type. Fields that don't apply to the item's type are None.
  *
  * @param id
  *   Identifier of this knowledge item.
  * @param knowledgeType
  *   The type of the knowledge item.
  * @param name
  *   Short human-readable title.
  * @param description
  *   Full description of the knowledge item.
  * @param category
  *   Domain category.
  * @param status
  *   Lifecycle status.
  * @param guidance
  *   Guidance text, if any.
  * @param indicators
  *   Indicators, if any.
  * @param modelTags
  *   Model tags of the item.
  * @param source
  *   Source attribution.
  * @param createdAt
  *   Creation time.
  * @param updatedAt
  *   Time of the last update.
  * @param entityDocuments
  *   Related entity documents, if any.
  * @param statements
  *   Related statements, if any.
  * @param aliases
  *   Aliases, if any.
  * @param triggerConditions
  *   Trigger conditions, if any.
  * @param keywords
  *   Keywords, if any.
  * @param requiredInstruments
  *   Required instruments, if any.
  * @param examples
  *   Examples, if any.
  * @param effectivenessScore
  *   Effectiveness score, if known.
  * @param severity
  *   Severity, if known.
  * @param consequence
  *   Consequence, if known.
  * @param detectionRate
  *   Detection rate, if known.
  * @param falsePositiveRate
  *   False positive rate, if known.
  */
case class KnowledgeItemDetail(
    id: String,
    knowledgeType: String,
    name: String,
    description: String,
    category: String,
    status: String,
    guidance: Option[String],
    indicators: Option[List[String]],
    modelTags: List[ModelTagSummary],
    source: KnowledgeSourceSummary,
    createdAt: Instant,
    updatedAt: Instant,
    entityDocuments: Option[List[EntityDocumentHint]],
    statements: Option[List[StatementSummary]],
    aliases: Option[List[String]],
    triggerConditions: Option[List[String]],
    keywords: Option[List[String]],
    requiredInstruments: Option[List[String]],
    examples: Option[List[SkillExample]],
    effectivenessScore: Option[Double],
    severity: Option[String],
    consequence: Option[String],
    detectionRate: Option[Double],
    falsePositiveRate: Option[Double]
)

/**
 * Derived codecs use the field names as JSON keys, so renaming a field changes the JSON format.
 * The nested summary, hint and example types need their own codecs in scope, or this does not
 * compile.
 */
object KnowledgeItemDetail {
  /**
   * None fields are written as JSON null rather than left out, unless the printer drops nulls.
   */
  given Encoder[KnowledgeItemDetail] = deriveEncoder[KnowledgeItemDetail]
  /**
   * A missing or null key decodes to None for Option fields. A missing required field such as id
   * or createdAt fails the whole decode.
   */
  given Decoder[KnowledgeItemDetail] = deriveDecoder[KnowledgeItemDetail]
}
