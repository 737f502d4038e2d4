package unnamed

import java.time.Instant

/**
 * Schema for known failure modes.
 */
case class Antipattern(
  id: String,
  version: Int,
  name: String,
  description: String,
  category: String,
  modelTags: List[ModelTag],
  source: KnowledgeSource,
  createdAt: Instant,
  updatedAt: Instant,
  indicators: List[String],
  keywords: List[String] = Nil,
  embedding: Option[Vector[Float]],
  embeddingModel: Option[String],
  severity: AntipatternSeverity,
  consequence: String,
  mitigation: String,
  detectionRate: Float,
  falsePositiveRate: Float,
  status: KnowledgeStatus,
  supersededBy: Option[String] = None,
  scope: KnowledgeScope = KnowledgeScope.Global,
  usageCount: Int,
  lastUsed: Option[Instant] = None,
  sourceActivityId: Option[String] = None,
  sourceLanguage: Option[String] = None
)

object Antipattern:
  /** Builds a Antipattern; the same fields and defaults as the constructor. */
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
    indicators: List[String],
    keywords: List[String] = Nil,
    embedding: Option[Vector[Float]],
    embeddingModel: Option[String],
    severity: AntipatternSeverity,
    consequence: String,
    mitigation: String,
    detectionRate: Float,
    falsePositiveRate: Float,
    status: KnowledgeStatus,
    supersededBy: Option[String] = None,
    scope: KnowledgeScope = KnowledgeScope.Global,
    usageCount: Int,
    lastUsed: Option[Instant] = None,
    sourceActivityId: Option[String] = None,
    sourceLanguage: Option[String] = None
  ): Antipattern =
    Antipattern(
      id = id,
      version = version,
      name = name,
      description = description,
      category = category,
      modelTags = modelTags,
      source = source,
      createdAt = createdAt,
      updatedAt = updatedAt,
      indicators = indicators,
      keywords = keywords,
      embedding = embedding,
      embeddingModel = embeddingModel,
      severity = severity,
      consequence = consequence,
      mitigation = mitigation,
      detectionRate = detectionRate,
      falsePositiveRate = falsePositiveRate,
      status = status,
      supersededBy = supersededBy,
      scope = scope,
      usageCount = usageCount,
      lastUsed = lastUsed,
      sourceActivityId = sourceActivityId,
      sourceLanguage = sourceLanguage
    )
