/*
 * Builds one common row shape for list views from skills, antipatterns and knowledge entities, and
 * gives it a circe JSON encoder. Each from method maps its source's fields through the private
 * create helper and stamps a fixed knowledgeType string, so callers can mix all three kinds in one
 * list.
 */
package unnamed

import java.time.Instant
import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** Unified summary for list views across knowledge types. */
case class KnowledgeItemSummary(
    id: String,
    knowledgeType: String,
    name: String,
    category: String,
    status: String,
    effectivenessScore: Float,
    usageCount: Int,
    updatedAt: Instant)

object KnowledgeItemSummary {
  /**
   * Configuration.default leaves member names unchanged, so the JSON keys are the camelCase field
   * names.
   */
  given Encoder[KnowledgeItemSummary] = ConfiguredEncoder.derived[KnowledgeItemSummary](using Configuration.default)

  private def create(
    id: String,
    knowledgeType: String,
    name: String,
    category: String,
    status: String,
    effectivenessScore: Float,
    usageCount: Int,
    updatedAt: Instant
  ): KnowledgeItemSummary = {
    KnowledgeItemSummary(
      id = id,
      knowledgeType = knowledgeType,
      name = name,
      category = category,
      status = status,
      effectivenessScore = effectivenessScore,
      usageCount = usageCount,
      updatedAt = updatedAt
    )
  }

  def fromSkill(skill: Skill): KnowledgeItemSummary = {
    // usageCount is the sum over all model tags, so tags with 3 and 5 uses give 8, and an empty
    // tag list gives 0.
    create(
      skill.id,
      "skill",
      skill.name,
      skill.category,
      skill.status.toString,
      skill.effectivenessScore,
      skill.modelTags.map(_.usageCount).sum,
      skill.updatedAt
    )
  }

  def fromAntipattern(antipattern: Antipattern): KnowledgeItemSummary = {
    // An antipattern has no effectiveness score, so its detection rate fills that slot.
    create(
      antipattern.id,
      "antipattern",
      antipattern.name,
      antipattern.category,
      antipattern.status.toString,
      antipattern.detectionRate,
      antipattern.modelTags.map(_.usageCount).sum,
      antipattern.updatedAt
    )
  }

  def fromEntity(entity: KnowledgeEntity): KnowledgeItemSummary = {
    // Entities get a fixed score of 0.0, a category taken from their entity type's label, and
    // their own usageCount as it is.
    create(
      entity.id,
      "entity",
      entity.name,
      EntityType.toLabel(entity.entityType),
      entity.status.toString,
      0.0f,
      entity.usageCount,
      entity.updatedAt
    )
  }
}
