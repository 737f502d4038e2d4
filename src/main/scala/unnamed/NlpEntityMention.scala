package unnamed

/**
 * Confidence is package-private; it picks which duplicate mention survives.
 */
final case class NlpEntityMention(
    text: String,
    entityType: String,
    private[unnamed] val confidence: Double
)
object NlpEntityMention:
  /** Package-private factory for creating entity mentions from the extraction pipeline. */
  private[unnamed] def create(text: String, entityType: String, confidence: Double): NlpEntityMention =
    NlpEntityMention(text, entityType, confidence)
