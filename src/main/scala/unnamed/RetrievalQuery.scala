/*
 * Bundles the fields of one retrieval request as immutable data, with an empty companion object.
 */
package unnamed

case class RetrievalQuery(context: String, scope: RetrievalScope, limit: Int, activityId: Option[String])

object RetrievalQuery
