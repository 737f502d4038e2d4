package unnamed

/** Thrown when an LLM call exceeds its configured timeout.
  *
  * @param waitedMs how long we waited before giving up
  * @param label call description for the error message
  */
class LlmCallTimeoutException(
  waitedMs: Long,
  label: String,
  cause: Throwable
) extends RuntimeException(
  s"LLM call '$label' timed out after ${waitedMs}ms",
  cause
) {
  /**
   * Exposes the constructor-only waitedMs so subclasses can build their own messages.
   */
  final def getWaitedMs: Long = waitedMs
}
