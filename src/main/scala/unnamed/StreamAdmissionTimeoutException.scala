package unnamed

/** Thrown when a streaming call cannot acquire stream permits within the admission timeout.
  *
  * Indicates that all stream permits are busy.
  */
final class StreamAdmissionTimeoutException(
  maxStreams: Int,
  waitedMs: Long
) extends LlmCallTimeoutException(
  waitedMs,
  "stream-admission",
  NoCause.noCause
) {
  /**
   * Replaces the inherited 'stream-admission' timeout message to report how many stream permits
   * were busy.
   */
  override def getMessage: String =
    s"stream admission timed out after ${getWaitedMs}ms — all $maxStreams concurrent stream permits busy"
}
