package unnamed

/**
 * Backticks change nothing here; the field and JSON key stay sessionId.
 */
case class RevokeRequest(`sessionId`: String)
