package unnamed

import scala.concurrent.Future

/** Asynchronous operations against the vector store. */
trait ImportGateway {

  /** Insert `items` into the container for the given key. */
  def enqueue(key: String, container: KnowledgeType, items: Vector[Float]): Future[Unit]

  /** Discard the container for the given key. */
  def discard(key: String): Future[Unit]

  /** Nearest-neighbour query, optionally restricted to one container. */
  def query(vector: Vector[Float], containerFilter: Option[KnowledgeType], limit: Int)
      : Future[List[VectorSearchResult]]

  /** Search across the vector spaces, optionally restricted by `containerFilter`. */
  def search(vector: Vector[Float], threshold: Float, containerFilter: Option[String]): Future[List[VectorSearchResult]]

  /** Get the total number of the vector embeddings. */
  def count(): Future[Int]

}
