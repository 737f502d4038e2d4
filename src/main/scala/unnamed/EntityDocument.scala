package unnamed

import java.time.Instant

/**
 * A document attached to a knowledge entity, as EntityDocumentStore keeps it in entity_documents.
 * The embedding is built from the title and summary.
 */
final case class EntityDocument(
  id: String,
  entityId: String,
  title: String,
  summary: String,
  content: Option[String],
  sizeBytes: Long,
  contentType: String,
  instrument: String,
  sourceActivityId: String,
  sourceActionIndex: Int,
  sourceConversationId: Option[String] = None,
  embedding: Option[Embedding] = None,
  embeddingModel: Option[String] = None,
  createdAt: Instant)
