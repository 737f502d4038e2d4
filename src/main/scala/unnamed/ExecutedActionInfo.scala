package unnamed

/**
 * Private fields still count in equals, hashCode, toString and productElement.
 */
case class ExecutedActionInfo(
    instrument: String,
    status: String,
    success: Boolean,
    private val filePath: Option[String],
    stdoutPreview: Option[String],
    private val stderrPreview: Option[String],
    sizeBytes: Option[Long],
    error: Option[String],
    rationale: Option[String],
    private val loopNumber: Option[Int],
    params: Option[io.circe.Json],
    durationMs: Option[Long],
    attachmentSummary: Option[String]
)
