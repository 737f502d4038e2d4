package unnamed

/** Error details carried by notifications. */
final case class ErrorInfo(
    private val code: String,
    message: String
)

/** JSON codec for ErrorInfo using a derived encoder. */
object ErrorInfo {

  /** JSON encoder for ErrorInfo. */
  given io.circe.Encoder[ErrorInfo] =
    // Default configuration keeps field names as declared, giving {"code": ..., "message": ...}.
    io.circe.derivation.ConfiguredEncoder.derived[ErrorInfo](using io.circe.derivation.Configuration.default)

  /** Builds an ErrorInfo with the LLM error code. */
  def llmError(message: String): ErrorInfo = ErrorInfo(ErrorCodes.LlmError, message)

}
