/*
 * Holds per-kind counts from one sanitization pass and turns the non-zero ones into a single
 * summary string.
 */
package unnamed

/**
 * The two length fields never appear in describe, so a report with only changed lengths still
 * reads clean.
 */
case class SanitizationReport(
  originalLength: Int,
  sanitizedLength: Int,
  htmlCommentsRemoved: Int,
  invisibleCharsRemoved: Int,
  promptInjectionsNeutralized: Int,
  hiddenBlocksRemoved: Int,
  ansiEscapesRemoved: Int
) {
  // Lists the non-zero counters, or "clean" when nothing was removed
  def describe: String = {
    // flatten drops the Nones, so counts of zero or below are skipped and the fixed order is kept.
    val details = List(
      if (htmlCommentsRemoved > 0) Some(s"html_comments=$htmlCommentsRemoved") else None,
      if (invisibleCharsRemoved > 0) Some(s"invisible_chars=$invisibleCharsRemoved") else None,
      if (promptInjectionsNeutralized > 0) Some(s"prompt_injections=$promptInjectionsNeutralized") else None,
      if (hiddenBlocksRemoved > 0) Some(s"hidden_blocks=$hiddenBlocksRemoved") else None,
      if (ansiEscapesRemoved > 0) Some(s"ansi_escapes=$ansiEscapesRemoved") else None
    ).flatten
    // Example: two HTML comments and one ANSI escape give "html_comments=2, ansi_escapes=1".
    if (details.isEmpty) "clean" else details.mkString(", ")
  }
}
