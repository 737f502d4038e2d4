/*
 * Rate-limit error whose message appends the retry delay in milliseconds.
 */
package unnamed

class RateLimitException(
  val retryAfterMs: Long,
  val statusCode: Int,
  message: String
) extends RuntimeException(s"$message (retry after ${retryAfterMs}ms)")
