/*
 * Classifies failed LLM calls as retryable or final, reads request-id and Retry-After headers from
 * responses, escapes control characters for logging and builds an LlmHttpClient. Rate limits,
 * timeouts and permanent 4xx server errors end retries, and any other failure is retried.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.HttpResponse

import scala.concurrent.TimeoutException
import scala.util.{Failure, Try}

/** Helpers for LLM HTTP retry decisions.
  *
  * Owns the retryable error classification, HTTP status checks, response
  * header extraction, log sanitization and client construction.
  */
object RetryPolicy:

  val DefaultStreamMaxTokens: Int = ProviderLimits.getFallbackStreamMaxTokens
  val MaxStreamTokensMultiplier: Int = 2
  val StreamProgressLogIntervalMs: Long = 10000L
  val StreamLivenessLogIntervalMs: Long = 30000L

  var Config = LlmConfigFactory

  /**
   * A success returns false. For example, an LlmServerException with status 404 is final, while
   * 503 or 429 is retried.
   */
  def isRetryable(result: Try[?]): Boolean =
    result match
      case Failure(error) =>
        error match
          case _: RateLimitException      => false
          case _: LlmCallTimeoutException => false
          case _: TimeoutException        => false
          case serverError: LlmServerException
              if isPermanentClientError(serverError.statusCode) =>
            false
          case _ => true
      case _ => false

  private def isTransientStatus(code: Int): Boolean =
    code == 408 || code == 425 || code == 429

  /**
   * 429 is transient and gives false, 400 gives true, and 500 gives false.
   */
  def isPermanentClientError(code: Int): Boolean =
    code >= 400 && code < 500 && !isTransientStatus(code)

  def sanitizeForLog(text: String, maxLen: Int): String =
    val sb = StringBuilder()
    text.take(maxLen).foreach(c =>
      c match
        case '\n' => sb.append("\\n")
        case '\r' => sb.append("\\r")
        case '\t' => sb.append("\\t")
        case ch if ch < ' ' => sb.append(f"\\u${ch.toInt}%04x")
        case ch => sb.append(ch)
    )
    sb.result()

  def getRequestId(response: HttpResponse): Option[String] =
    val idHeaders = List(
      "x-request-id",
      "request-id",
      "x-correlation-id",
      "traceparent",
    )
    // The order of idHeaders decides the winner, so x-request-id beats traceparent.
    idHeaders.flatMap(name =>
      response.headers
        .find(_.lowercaseName == name)
        .map(_.value)
    ).headOption

  def getRetryAfterMillis(response: HttpResponse): Option[Long] =
    response.headers.find(_.lowercaseName == "retry-after").flatMap { h =>
      // Only whole seconds parse: "5" gives 5000, and an HTTP-date fails toLong and gives None.
      scala.util.Try(h.value.trim.toLong * 1000L).toOption
    }

  def create(
    config: LlmConfig,
    priorityQueue: Option[LlmPriorityQueue],
    system: ActorSystem[?],
  ): LlmHttpClient =
    new LlmHttpClient(config, priorityQueue)(using system)
