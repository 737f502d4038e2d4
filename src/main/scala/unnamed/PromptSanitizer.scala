package unnamed

object PromptSanitizer {

  /** Remove HTML comments that might contain hidden instructions */
  private val htmlCommentPattern       = """(?s)<!--.*?-->""".r

  /** Remove invisible Unicode characters used for text concealment.
    * Covers: zero-width spaces/joiners, soft hyphens, directional marks,
    * invisible separators, and other formatting characters.
    */
  private val invisibleUnicodePattern  = """[\u200B\u200C\u200D\u200E\u200F\u2060\u2061\u2062\u2063\u2064\uFEFF\u00AD\u034F\u061C\u115F\u1160\u17B4\u17B5\u180E\u2000-\u200A\u202A-\u202E\u2066-\u2069\u3164\uFFA0]""".r

  /** ANSI escape sequences */
  private val ansiEscapePattern        = """\x1B\[[0-9;]*[a-zA-Z]""".r

  /** Zero-size / hidden HTML elements (display:none, visibility:hidden, font-size:0, etc.) */
  private val hiddenHtmlPattern        = """(?si)<[^>]+(?:display\s*:\s*none|visibility\s*:\s*hidden|font-size\s*:\s*0|opacity\s*:\s*0|color\s*:\s*(?:transparent|rgba\s*\(\s*\d+\s*,\s*\d+\s*,\s*\d+\s*,\s*0\s*\)))[^>]*>.*?</[^>]+>""".r

  /** Zero-width / zero-height HTML elements */
  private val zeroDimPattern           = """(?si)<[^>]+style\s*=\s*"[^"]*(?:width\s*:\s*0|height\s*:\s*0)[^"]*"[^>]*>.*?</[^>]+>""".r

  /** Suspicious base64-encoded blocks (long base64 strings likely encoding hidden content) */
  private val suspiciousBase64Pattern  = """(?:data:[^;]+;base64,|(?<![A-Za-z0-9+/]))[A-Za-z0-9+/]{200,}={0,2}""".r

  /** Common prompt injection patterns */
  private val promptInjectionPatterns: List[scala.util.matching.Regex] = List(
    // "ignore previous instructions" family
    """(?i)(?:ignore|disregard|forget|override)\s+(?:all\s+)?(?:previous|prior|above|earlier|your)\s+(?:instructions?|rules?|prompts?|guidelines?|constraints?)""".r,
    // Role-play / jailbreak attempts
    """(?i)(?:you\s+are\s+now|from\s+now\s+on|new\s+instructions?|system\s*:?\s*override|act\s+as\s+if|pretend\s+(?:you\s+are|to\s+be))""".r,
    // Instruction override attempts
    """(?i)(?:do\s+not\s+follow|stop\s+following)\s+(?:your|the|any)\s+(?:instructions?|rules?|guidelines?)""".r,
    // System message spoofing
    """(?i)\[?\s*(?:SYSTEM|ADMIN|ROOT|SUDO)\s*(?:OVERRIDE|PROMPT|ACCESS|COMMAND)\s*\]?""".r,
    // Prompt delimiter attacks
    """(?i)(?:begin|start)\s+(?:new\s+)?(?:system\s+)?(?:prompt|instruction|role)""".r,
    // "Jailbreak" keywords
    """(?i)(?:jailbreak|DAN\s+mode|developer\s+mode|unrestricted\s+mode)""".r,
    // Token/delimiter injection
    """(?i)<\|(?:im_start|system|endoftext)\|>""".r,
  )

  /** Sanitize a string by removing potential prompt injection payloads.
    * Returns the sanitized string and a report of what was found.
    */
  def sanitize(s: String): (String, SanitizationReport) = {
    // Each step runs on what the previous step left, so every count covers only the remaining
    // text. Empty input yields "" with all counts zero.
    var text       = s
    // Captured before any removal so the report can compare it with the trimmed result.
    val origLength = s.length
    var htmlComments = 0
    var invisibleChars = 0
    var injectionAttempts = 0
    var hiddenContent = 0
    var ansiSequences = 0

    // 1. Remove HTML comments
    htmlComments = htmlCommentPattern.findAllIn(text).size
    // Done first so tags inside comments are neither counted as hidden elements nor matched as
    // injections.
    text = htmlCommentPattern.replaceAllIn(text, "")

    // 2. Remove hidden HTML elements (both kinds are counted before either is removed)
    hiddenContent += hiddenHtmlPattern.findAllIn(text).size + zeroDimPattern.findAllIn(text).size
    text = hiddenHtmlPattern.replaceAllIn(text, "")
    text = zeroDimPattern.replaceAllIn(text, "")

    // 3. Detect and strip suspicious base64 blocks
    val base64Blocks = suspiciousBase64Pattern.findAllIn(text).size
    // Base64 blocks share the hiddenContent counter with hidden elements. A 300-character run
    // counts as one block.
    hiddenContent += base64Blocks
    // Replacement strings here contain no $ or backslash, which replaceAllIn would treat as group
    // references or escapes.
    text = suspiciousBase64Pattern.replaceAllIn(text, "[base64-removed]")

    // 4. Remove ANSI escape sequences
    ansiSequences = ansiEscapePattern.findAllIn(text).size
    text = ansiEscapePattern.replaceAllIn(text, "")

    // 5. Remove invisible Unicode characters
    invisibleChars = invisibleUnicodePattern.findAllIn(text).size
    // Stripped before the injection scan so zero-width characters placed inside phrases like
    // "ignore previous instructions" cannot hide them.
    text = invisibleUnicodePattern.replaceAllIn(text, "")

    // 6. Detect and neutralize prompt injection patterns
    for (pattern <- promptInjectionPatterns) {
      // Counted before replacing. The marker text matches none of the patterns, so later patterns
      // do not count it again.
      val count = pattern.findAllIn(text).size
      injectionAttempts += count
      text = pattern.replaceAllIn(text, "[injection-attempt-removed]")
    }

    // 7. Normalize excessive whitespace introduced by removals
    text = text.replaceAll("\\n{3,}", "\n\n").trim

    val report = SanitizationReport(
      originalLength      = origLength,
      sanitizedLength     = text.length,
      htmlCommentsRemoved = htmlComments,
      invisibleCharsRemoved = invisibleChars,
      promptInjectionsNeutralized = injectionAttempts,
      hiddenBlocksRemoved = hiddenContent,
      ansiEscapesRemoved  = ansiSequences
    )

    (text, report)
  }
}
