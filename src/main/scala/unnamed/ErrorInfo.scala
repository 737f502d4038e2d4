package unnamed

/** Error details carried by notifications. */
final case class ErrorInfo(
    private val code: String,
    message: String
)
