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
