package unnamed

// Minimal service to encapsulate prompt sanitization
object SanitizationService {
  /**
   * Passes the sanitized text and its report through unchanged from PromptSanitizer.
   */
  def sanitizeWithReport(input: String): (String, SanitizationReport) =
    PromptSanitizer.sanitize(input)
}
