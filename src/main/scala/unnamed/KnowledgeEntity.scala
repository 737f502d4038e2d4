/*
 * Immutable, versioned record of one named entity with aliases, statements, an optional embedding,
 * its source, scope, lifecycle status and usage tracking.
 */
package unnamed

import java.time.Instant

/**
 * If omitted, scope defaults to global and status to active, and the optional supersession, model,
 * last-use, source-activity and language fields default to None.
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
