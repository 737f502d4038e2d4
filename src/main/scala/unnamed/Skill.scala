package unnamed

import java.time.Instant

/**
 * Defaults on requiredInstruments, supersededBy, scope and lastUsed apply only when arguments are
 * named, because required fields follow them; positional construction must supply every field.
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

object Skill:
  /** Builds a Skill; the same fields and defaults as the constructor. */
  def create(
    id: String,
    version: Int,
    name: String,
    description: String,
    category: String,
    modelTags: List[ModelTag],
    source: KnowledgeSource,
    createdAt: Instant,
    updatedAt: Instant,
    triggerConditions: List[String],
    keywords: List[String],
    requiredInstruments: List[String] = List.empty,
    embedding: Option[Vector[Float]],
    embeddingModel: Option[String],
    guidance: String,
    examples: List[SkillExample],
    effectivenessScore: Float,
    status: KnowledgeStatus,
    supersededBy: Option[String] = None,
    scope: KnowledgeScope = KnowledgeScope.Global,
    usageCount: Int,
    lastUsed: Option[Instant] = None,
    sourceActivityId: Option[String] = None,
    sourceLanguage: Option[String] = None
  ): Skill =
    Skill(
      id = id,
      version = version,
      name = name,
      description = description,
      category = category,
      modelTags = modelTags,
      source = source,
      createdAt = createdAt,
      updatedAt = updatedAt,
      triggerConditions = triggerConditions,
      keywords = keywords,
      requiredInstruments = requiredInstruments,
      embedding = embedding,
      embeddingModel = embeddingModel,
      guidance = guidance,
      examples = examples,
      effectivenessScore = effectivenessScore,
      status = status,
      supersededBy = supersededBy,
      scope = scope,
      usageCount = usageCount,
      lastUsed = lastUsed,
      sourceActivityId = sourceActivityId,
      sourceLanguage = sourceLanguage
    )
