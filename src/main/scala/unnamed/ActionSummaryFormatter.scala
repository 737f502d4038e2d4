package unnamed

/** Formats the [Actions: ...] block for completed tasks.
  *
  * Pure string formatting.
  */
object ActionSummaryFormatter {

  /** Formats all executed actions as "[Actions: ✓ inst → out 📎summary; ...]".
    * Returns an empty string if no actions were executed. */
  def formatActions(activity: Activity): String = {
    val allActions = activity.reasoningLoops.flatMap(_.executedActions)
    if (allActions.isEmpty) ""
    else {
      def summarize(action: ExecutedActionInfo): String = {
        val preview       = action.stdoutPreview.getOrElse("")
        val status        = if (action.success) "✓" else "✗"
        // Caps at 60 chars: a 75-char preview becomes its first 57 plus "...", exactly 60.
        val cappedPreview = if (preview.length > 60) preview.take(57) + "..." else preview
        // An empty summary is dropped, so no bare 📎 appears.
        val attSuffix     = action.attachmentSummary
          .filter(_.nonEmpty)
          .map(s => s" 📎$s")
          .getOrElse("")
        s"$status ${action.instrument}${if (cappedPreview.nonEmpty) s" → $cappedPreview" else ""}$attSuffix"
      }
      s"[Actions: ${allActions.map(summarize).mkString("; ")}]"
    }
  }
}
