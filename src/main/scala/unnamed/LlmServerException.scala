package unnamed

/** Thrown when the LLM server returns a non-2xx status.
  *
  * @param statusCode HTTP status code from the response (e.g. 400, 500)
  */
class LlmServerException(
  val statusCode: Int,
  responseBody: String,
  url: String
) extends RuntimeException(
  s"LLM server error ($statusCode) on '$url': ${responseBody.take(200)}"
)
