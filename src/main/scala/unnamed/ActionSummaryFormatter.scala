package unnamed

/** Formats the [Actions: ...] block for completed tasks.
  *
  * Pure string formatting.
  */
object ActionSummaryFormatter {

  /** Formats all executed actions as "[Actions: ✓ inst → out 📎summary; ...]".
    * Returns an empty string if no actions were executed. */
  def formatActions(q: Activity): String = {
    val allActions = q.reasoningLoops.flatMap(_.executedActions)
    if (allActions.isEmpty) ""
    else {
      def summarize(v: ExecutedActionInfo): String = {
        val preview       = v.stdoutPreview.getOrElse("")
        val status        = if (v.success) "✓" else "✗"
        // Caps at 60 chars: a 75-char preview becomes its first 57 plus "...", exactly 60.
        val cappedPreview = if (preview.length > 60) preview.take(57) + "..." else preview
        // An empty summary is dropped, so no bare 📎 appears.
        val attSuffix     = v.attachmentSummary
          .filter(_.nonEmpty)
          .map(s => s" 📎$s")
          .getOrElse("")
        s"$status ${v.instrument}${if (cappedPreview.nonEmpty) s" → $cappedPreview" else ""}$attSuffix"
      }
      s"[Actions: ${allActions.map(summarize).mkString("; ")}]"
    }
  }
}
