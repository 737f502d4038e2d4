package unnamed

import scala.concurrent.Future

/** Asynchronous operations against the vector store. */
trait ImportGateway {

  /** Insert `vector` for the given knowledge item, under its knowledge type. */
  def enqueue(knowledgeId: String, knowledgeType: KnowledgeType, vector: Vector[Float]): Future[Unit]

  /** Discard the vector for the given knowledge item. */
  def discard(knowledgeId: String): Future[Unit]

  /** Nearest-neighbour query, optionally restricted to one knowledge type. */
  def query(vector: Vector[Float], knowledgeType: Option[KnowledgeType], candidateLimit: Int)
      : Future[List[VectorSearchResult]]

  /** Search across the vector spaces, optionally leaving out the item `excludeId`. */
  def search(vector: Vector[Float], threshold: Float, excludeId: Option[String]): Future[List[VectorSearchResult]]

  /** Get the total number of the vector embeddings. */
  def count(): Future[Int]

}
