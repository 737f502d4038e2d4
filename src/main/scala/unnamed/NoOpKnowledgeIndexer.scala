package unnamed

import com.typesafe.scalalogging.LazyLogging
import scala.concurrent.Future

/**
 * No-op stub for [[KnowledgeIndexer]] when sqlite-vec is not configured.
 * Logs a warning the first time count() is called (via lazy val) and returns safe defaults.
 */
class NoOpKnowledgeIndexer extends LazyLogging with KnowledgeIndexer:

  /**
   * Lazy, so the warning logs once per instance, on first evaluation; the value itself is
   * meaningless.
   */
  private lazy val _warned: Boolean =
    logger.warn("NoOpKnowledgeIndexer active — vector search is disabled (sqlite-vec not configured)")
    true

  override def enqueue(
      s: String,
      kind: KnowledgeType,
      vector: Vector[Float]
  ): Future[Unit] =
    // Writes are dropped but still succeed.
    Future.successful(())

  override def discard(s: String): Future[Unit] =
    Future.successful(())

  override def query(
      vector: Vector[Float],
      kind: Option[KnowledgeType],
      limit: Int
  ): Future[List[VectorSearchResult]] =
    Future.successful(List.empty)

  override def search(
      vector: Vector[Float],
      threshold: Float,
      filter: Option[String]
  ): Future[List[VectorSearchResult]] =
    Future.successful(List.empty)

  override def count(): Future[Int] =
    // Only count() forces the warning; the other methods stay silent.
    _warned  // trigger lazy val
    Future.successful(0)
