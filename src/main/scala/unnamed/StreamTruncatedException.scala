package unnamed

/** Raised when an HTTP 200 streaming body ends without delivering the
  * backend-specific terminal sentinel.
  *
  * @param deliveredChunks
  *   chunks observed by the streaming reader before the body ended. Zero means
  *   the server closed before emitting any content.
  * @param lastChunkAgoMs
  *   age of the most recently delivered chunk in milliseconds.
  * @param finishReason
  *   finish reason reported by the stream, if any (e.g. `"stop"`, `"length"`).
  */
final class StreamTruncatedException(
  val deliveredChunks: Long,
  lastChunkAgoMs: Long,
  finishReason: Option[String]
) extends LlmServerException(
  statusCode = 200,
  s"stream closed without terminal sentinel after $deliveredChunks chunks " +
    s"(last chunk ${lastChunkAgoMs}ms ago)" +
    finishReason.map(r => s", finishReason=$r").getOrElse(""),
  url = "stream"
) {
  /**
   * The inherited message would read as an HTTP error with status 200 on 'stream' and cut the text
   * at 200 characters; this override reports the truncation in full.
   */
  override def getMessage: String =
    s"LLM stream truncated: response body ended without terminal sentinel after $deliveredChunks chunks " +
      s"(last chunk ${lastChunkAgoMs}ms ago)" +
      finishReason.map(r => s", finishReason=$r").getOrElse("")
}
