/*
 * Defines fixed string codes that label kinds of failure; the public ones can become the code of
 * an ErrorInfo, which an ErrorNotification carries.
 */
package unnamed

/** Error codes for categorizing failures. */
object ErrorCodes {
  private val ProcessingError = "PROCESSING_ERROR"
  private val NetworkError = "NETWORK_ERROR"
  private val AuthError = "AUTH_ERROR"
  private val ValidationError = "VALIDATION_ERROR"
  private val InstrumentError = "INSTRUMENT_ERROR"
  /**
   * ErrorInfo.llmError puts this code into every ErrorInfo it builds.
   */
  val LlmError = "LLM_ERROR"
  val TimeoutError = "TIMEOUT_ERROR"
  val RateLimitError = "RATE_LIMIT_ERROR"
  private val ResourceNotFound = "RESOURCE_NOT_FOUND"
  private val PermissionDenied = "PERMISSION_DENIED"
  val CircuitBreakerOpen = "CIRCUIT_BREAKER_OPEN"
  val ResponseTruncated = "RESPONSE_TRUNCATED"
}
