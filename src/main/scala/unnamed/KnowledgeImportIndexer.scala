package unnamed

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.ExecutionContext
import scala.util.{ Failure, Success }

/** Embedding + import-gateway indexing pipeline for imported knowledge.
 *
 *  This computes the embedding of an imported knowledge item (from its
 *  formatted text rendering) and hands it to the [[ImportGateway]] for
 *  indexing. Failures are logged rather than propagated.
 */
object KnowledgeImportIndexer extends LazyLogging {

  /** Embeds an imported knowledge item and enqueues it for indexing.
   *
   *  Skipped when the formatted text is empty. The knowledge item is
   *  identified by `id` and named by `name` purely for logging. `item`
   *  selects the formatter (Skill / Antipattern / KnowledgeEntity).
   *
   *  @param id the persisted knowledge item id
   *  @param kind the knowledge item type
   *  @param name the knowledge item name (for logging and embedding)
   *  @param item the persisted knowledge item (selects the formatter)
   *  @param store knowledge store used by the formatter and the existence check
   *  @param embeddings embedding service
   *  @param gateway import gateway used for indexing
   *  @param model optional model loader passed to the formatter
   *  @param context execution context
   */
  def indexImportedEmbedding(
      id: String,
      kind: KnowledgeType,
      name: String,
      item: Skill | Antipattern | KnowledgeEntity,
      store: KnowledgeStore,
      embeddings: EmbeddingService,
      gateway: ImportGateway,
      model: Option[ModelLoader]
  )(
      using context: ExecutionContext)
      : Unit = {

    // The match covers the whole union, so every item gets a formatter.
    val text = item match
      case s: Skill => KnowledgeFormatter.formatSkill(s, model)
      case a: Antipattern => KnowledgeFormatter.formatAntipattern(a, model)
      case e: KnowledgeEntity => KnowledgeFormatter.formatEntity(e, store, model)

    // Empty formatted text skips embedding with no log at all.
    if (text.nonEmpty) {
      // Returns at once; callbacks run on `context`, and no failure ever reaches the caller.
      embeddings.embed(text, Some(name)).onComplete {
        case Success(vector) =>
          // An empty vector is never enqueued, so nothing can be indexed for it.
          if (vector.nonEmpty) {
            gateway.enqueue(id, kind, vector).onComplete {
              case Success(_) =>
                // Existence is checked only after the enqueue succeeds, so a deletion made during
                // embedding or enqueueing still removes the vector.
                if (itemExists(kind, id, store)) {
                  logger.debug(
                    "Indexed embedding for imported {} '{}' ({})",
                    kind,
                    name,
                    id
                  )
                } else {
                  // The item was deleted while its import embedding was in flight;
                  // drop the orphan vector projection.
                  logger.debug(
                    "{} '{}' ({}) was deleted while its import embedding was in flight — dropping the vector projection",
                    kind,
                    name,
                    id
                  )
                  gateway.discard(id)
                }
              case Failure(e) =>
                logger.debug(
                  "Failed to index embedding for {} '{}': {}",
                  kind,
                  name,
                  e.getMessage
                )
                // The warning omits the name and error; those appear only at debug level.
                logger.warn(
                  "Failed to index embedding for imported knowledge item"
                )
            }
          } else {
            logger.debug(
              "Empty embedding returned for {} '{}', skipping index",
              kind,
              name
            )
          }

        case Failure(e) =>
          logger.debug(
            "Failed to generate embedding for {} '{}': {}",
            kind,
            name,
            e.getMessage
          )
          logger.warn("Failed to generate embedding for imported knowledge item")
      }
    }
  }

  /** True when the item is still resolvable in the store. Used to detect items
   *  deleted while their import embedding was in flight. */
  private inline def itemExists(
      kind: KnowledgeType,
      id: String,
      store: KnowledgeStore
  ): Boolean = kind match {
    case KnowledgeType.Skill => store.findSkill(id).isDefined
    case KnowledgeType.Antipattern => store.findAntipattern(id).isDefined
    case KnowledgeType.Entity => store.findEntity(id).isDefined
    // Any other kind counts as present, so its vector is never discarded here.
    case _ => true
  }
}
