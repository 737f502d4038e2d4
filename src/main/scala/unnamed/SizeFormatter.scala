/*
 * Formats a byte count as B, KB or MB with 1024-based units and one decimal, so 1536 gives 1.5KB.
 */
package unnamed

private[unnamed] object SizeFormatter:
  inline val kb = 1024.0
  inline val mb = 1024.0 * 1024.0

  def formatSize(bytes: Long): String =
    if bytes < kb.toLong then s"${bytes}B"
    else if bytes < mb.toLong then f"${bytes / kb}%.1fKB"
    else f"${bytes / mb}%.1fMB"
