package unnamed

import java.time.Instant

/**
 * Defaults make a new entity global, active and unsuperseded. Nothing here checks version,
 * usageCount, or that embedding and embeddingModel are set together.
 */
final case class KnowledgeEntity(
  id: KnowledgeItemId,
  version: Int,
  entityType: EntityType,
  name: String,
  aliases: List[String],
  statements: List[KnowledgeStatement],
  embedding: Option[Embedding],
  embeddingModel: Option[String] = None,
  source: KnowledgeSource,
  scope: KnowledgeScope = KnowledgeScope.Global,
  status: KnowledgeStatus = KnowledgeStatus.Active,
  supersededBy: Option[KnowledgeItemId] = None,
  createdAt: Instant,
  updatedAt: Instant,
  usageCount: Int,
  lastUsed: Option[Instant] = None,
  sourceActivityId: Option[String] = None,
  sourceLanguage: Option[String] = None)

object KnowledgeEntity:
  /** Builds a KnowledgeEntity; the same fields and defaults as the constructor. */
  def create(
    id: KnowledgeItemId,
    version: Int,
    entityType: EntityType,
    name: String,
    aliases: List[String],
    statements: List[KnowledgeStatement],
    embedding: Option[Embedding],
    embeddingModel: Option[String] = None,
    source: KnowledgeSource,
    scope: KnowledgeScope = KnowledgeScope.Global,
    status: KnowledgeStatus = KnowledgeStatus.Active,
    supersededBy: Option[KnowledgeItemId] = None,
    createdAt: Instant,
    updatedAt: Instant,
    usageCount: Int,
    lastUsed: Option[Instant] = None,
    sourceActivityId: Option[String] = None,
    sourceLanguage: Option[String] = None
  ): KnowledgeEntity =
    KnowledgeEntity(
      id = id,
      version = version,
      entityType = entityType,
      name = name,
      aliases = aliases,
      statements = statements,
      embedding = embedding,
      embeddingModel = embeddingModel,
      source = source,
      scope = scope,
      status = status,
      supersededBy = supersededBy,
      createdAt = createdAt,
      updatedAt = updatedAt,
      usageCount = usageCount,
      lastUsed = lastUsed,
      sourceActivityId = sourceActivityId,
      sourceLanguage = sourceLanguage
    )
