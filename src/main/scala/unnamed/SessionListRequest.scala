package unnamed

/**
 * Filters for listing sessions.
 *
 * @param status Filter by status (optional)
 * @param limit  Maximum results
 */
case class SessionListRequest(
  status: Option[String],
  limit:  Option[Int]
)
