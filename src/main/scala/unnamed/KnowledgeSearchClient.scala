package unnamed

import scala.concurrent.{ExecutionContext, Future}

/**
 * Interface for knowledge retrieval.
 *
 * The RetrievalQuery/RetrievalResult types are owned by Core. Knowledge implements
 * the search logic using these types.
 */
trait KnowledgeSearchClient:
  /** Execute a search for relevant knowledge.
    *
    * @param query The retrieval query from Core
    * @returns Retrieval result containing the hits
    */
  def execute(query: RetrievalQuery)(using ec: ExecutionContext): Future[RetrievalResult]

  /** Execute a simple search with just text and a set of relevant skills,
    * returning at most `limit` hits.
    */
  def search(
    queryText: String,
    relevantSkills: Set[String],
    limit: Int
  )(using ec: ExecutionContext): Future[RetrievalResult]

  /** Default limit for searches when not specified. */
  def defaultLimit: Int = 10
