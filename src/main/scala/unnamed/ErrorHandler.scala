package unnamed

import org.apache.pekko.http.scaladsl.model.StatusCode

/** Errors a route helper hands back to its route, which turns them into an error response. */
object ErrorHandler:

  /** An error message with the HTTP status the route answers with. */
  final case class ApiError(message: String, statusCode: StatusCode)
