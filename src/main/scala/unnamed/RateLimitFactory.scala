/*
 * Turns an HTTP response into a RateLimitException. The delay comes from a Retry-After header,
 * matched case-insensitively, or else from fallbackMs.
 */
package unnamed

import org.apache.pekko.http.scaladsl.model.{HttpHeader, HttpResponse}
import scala.util.Try

object RateLimitFactory:

  def rateLimitFor(response: HttpResponse, fallbackMs: Long = 2000L): RateLimitException =
    val retryAfterMs = response.headers
      .find(_.lowercaseName == "retry-after")
      .flatMap(header => Try(parseRetryAfterMs(header)).toOption)
      .getOrElse(fallbackMs)
    RateLimitException(retryAfterMs, response.status.intValue, "Rate limited by provider")

  private def parseRetryAfterMs(header: HttpHeader): Long =
    // Converts seconds to milliseconds, so " 3 " gives 3000. Non-integer text throws here, and the
    // caller's Try catches it.
    header.value.trim.toLong * 1000L
end RateLimitFactory
