package unnamed

import org.apache.pekko.http.scaladsl.model.StatusCode

/** Errors that a route check hands back for the route to answer with. */
object ErrorHandler:

  /** The message of an error body and the status to send it with. */
  final case class ApiError(message: String, statusCode: StatusCode)

  object ApiErrors:
    def create(message: String, statusCode: StatusCode): ApiError = ApiError(message, statusCode)
