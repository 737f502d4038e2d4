package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredEncoder, Configuration}
import io.circe.generic.semiauto.deriveDecoder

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
/* JSON output for the full detail of a knowledge item.
 *
 *  Knowledge type lives here as a field. Callers inspect `knowledgeType` to
 *  discriminate between "entity", "skill", and "antipattern". All type-specific
 *  fields are Option so a single shape covers all three kinds.
 */
case class KnowledgeItemDetail private[unnamed] (
    // Common to every item type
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
    // Entity-specific fields
    entityDocuments: Option[List[EntityDocumentHint]],
    statements: Option[List[StatementSummary]],
    aliases: Option[List[String]],
    // Skill fields; keywords are also set for antipatterns
    triggerConditions: Option[List[String]],
    keywords: Option[List[String]],
    requiredInstruments: Option[List[String]],
    examples: Option[List[SkillExample]],
    effectivenessScore: Option[Float],
    // Antipattern-specific fields
    severity: Option[String],
    consequence: Option[String],
    detectionRate: Option[Float],
    falsePositiveRate: Option[Float]
)

/**
 * Derived codecs use the field names as JSON keys, so renaming a field changes the JSON format.
 * The nested summary, hint and example types need their own codecs in scope, or this does not
 * compile.
 */
/* Mappers from domain types to their KnowledgeItemDetail projection, plus its
 *  JSON encoder. Empty lists become None. */
object KnowledgeItemDetail {

  /**
   * Guidance and effectivenessScore are always Some, even for an empty guidance string. Empty
   * trigger, keyword, instrument and example lists become None, and indicators are never set.
   */
  def fromSkill(skill: Skill): KnowledgeItemDetail = {
    newDetail(
      id = skill.id,
      kind = "skill",
      name = skill.name,
      description = skill.description,
      category = skill.category,
      status = skill.status.toString,
      guidance = Some(skill.guidance),
      indicators = None,
      modelTags = skill.modelTags.map(tag => ModelTagSummary(tag.modelId, tag.successRate)),
      source = KnowledgeSourceSummary(skill.source.sourceType.toString.toLowerCase),
      createdAt = skill.createdAt,
      updatedAt = skill.updatedAt,
      triggerConditions = Option.when(skill.triggerConditions.nonEmpty)(skill.triggerConditions),
      keywords = Option.when(skill.keywords.nonEmpty)(skill.keywords),
      requiredInstruments = Option.when(skill.requiredInstruments.nonEmpty)(skill.requiredInstruments),
      examples = Option.when(skill.examples.nonEmpty)(skill.examples),
      effectivenessScore = Some(skill.effectivenessScore)
    )
  }

  /**
   * Mitigation is exposed as guidance. Indicators are always Some, even when the list is empty,
   * unlike keywords. An empty consequence string becomes None.
   */
  def fromAntipattern(antipattern: Antipattern): KnowledgeItemDetail = {
    newDetail(
      id = antipattern.id,
      kind = "antipattern",
      name = antipattern.name,
      description = antipattern.description,
      category = antipattern.category,
      status = antipattern.status.toString,
      guidance = Some(antipattern.mitigation),
      indicators = Some(antipattern.indicators),
      modelTags = antipattern.modelTags.map(tag => ModelTagSummary(tag.modelId, tag.successRate)),
      source = KnowledgeSourceSummary(antipattern.source.sourceType.toString.toLowerCase),
      createdAt = antipattern.createdAt,
      updatedAt = antipattern.updatedAt,
      keywords = Option.when(antipattern.keywords.nonEmpty)(antipattern.keywords),
      severity = Some(antipattern.severity.toString),
      consequence = Option.when(antipattern.consequence.nonEmpty)(antipattern.consequence),
      detectionRate = Some(antipattern.detectionRate),
      falsePositiveRate = Some(antipattern.falsePositiveRate)
    )
  }

  /**
   * Description is the value of the first statement whose predicate is "description", or "" if
   * there is none. That statement still appears in statements. Entities carry no model tags, and
   * an empty document list becomes None.
   */
  def fromEntity(entity: KnowledgeEntity, entityDocuments: List[EntityDocumentHint]): KnowledgeItemDetail = {
    val statementSummaries = entity.statements.map(statement => StatementSummary(statement.predicate, statement.value))
    newDetail(
      id = entity.id,
      kind = "entity",
      name = entity.name,
      description = entity.statements.find(statement => statement.predicate == "description").map(statement => statement.value).getOrElse(""),
      category = EntityType.toLabel(entity.entityType),
      status = entity.status.toString,
      guidance = None,
      indicators = None,
      modelTags = List.empty,
      source = KnowledgeSourceSummary(entity.source.sourceType.toString.toLowerCase),
      createdAt = entity.createdAt,
      updatedAt = entity.updatedAt,
      entityDocuments = Option.when(entityDocuments.nonEmpty)(entityDocuments),
      statements = Option.when(statementSummaries.nonEmpty)(statementSummaries),
      aliases = Option.when(entity.aliases.nonEmpty)(entity.aliases)
    )
  }

  /**
   * Every kind-specific field defaults to None, so each mapper names only the fields of its own
   * kind and the rest stay absent. kind becomes knowledgeType.
   */
  private def newDetail(
      id: String,
      kind: String,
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
      entityDocuments: Option[List[EntityDocumentHint]] = None,
      statements: Option[List[StatementSummary]] = None,
      aliases: Option[List[String]] = None,
      triggerConditions: Option[List[String]] = None,
      keywords: Option[List[String]] = None,
      requiredInstruments: Option[List[String]] = None,
      examples: Option[List[SkillExample]] = None,
      effectivenessScore: Option[Float] = None,
      severity: Option[String] = None,
      consequence: Option[String] = None,
      detectionRate: Option[Float] = None,
      falsePositiveRate: Option[Float] = None
  ): KnowledgeItemDetail =
    KnowledgeItemDetail(
      id = id, knowledgeType = kind, name = name, description = description,
      category = category, status = status, guidance = guidance, indicators = indicators,
      modelTags = modelTags, source = source, createdAt = createdAt, updatedAt = updatedAt,
      entityDocuments = entityDocuments, statements = statements, aliases = aliases,
      triggerConditions = triggerConditions, keywords = keywords,
      requiredInstruments = requiredInstruments, examples = examples,
      effectivenessScore = effectivenessScore, severity = severity,
      consequence = consequence, detectionRate = detectionRate,
      falsePositiveRate = falsePositiveRate
    )

  /**
   * With the default configuration, field names are written unchanged in camelCase and there is no
   * discriminator wrapper; callers rely on knowledgeType instead. None fields are encoded as JSON
   * null rather than left out.
   */
  given Encoder[KnowledgeItemDetail] =
    ConfiguredEncoder.derived[KnowledgeItemDetail](using Configuration.default)

  /**
   * A missing or null key decodes to None for Option fields. A missing required field such as id
   * or createdAt fails the whole decode.
   */
  given Decoder[KnowledgeItemDetail] = deriveDecoder[KnowledgeItemDetail]
}
