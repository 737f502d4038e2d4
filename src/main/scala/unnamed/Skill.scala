/*
 * Defines an immutable record of a versioned skill, holding its matching data (triggers, keywords,
 * optional embedding), guidance with examples, and its lifecycle and usage fields.
 */
package unnamed

import java.time.Instant

/**
 * Only six fields have defaults, so a new skill must still give embedding, embeddingModel,
 * usageCount and every other field explicitly.
 */
case class Skill(
    val id: String,
    val version: Int,
    val name: String,
    val description: String,
    val category: String,
    val modelTags: List[ModelTag],
    val source: KnowledgeSource,
    val createdAt: Instant,
    val updatedAt: Instant,
    val triggerConditions: List[String],
    val keywords: List[String],
    val requiredInstruments: List[String] = List.empty,
    val embedding: Option[Vector[Float]],
    val embeddingModel: Option[String],
    val guidance: String,
    val examples: List[SkillExample],
    val effectivenessScore: Float,
    val status: KnowledgeStatus,
    val supersededBy: Option[String] = None,
    val scope: KnowledgeScope = KnowledgeScope.Global,
    val usageCount: Int,
    val lastUsed: Option[Instant] = None,
    val sourceActivityId: Option[String] = None,
    val sourceLanguage: Option[String] = None
)
