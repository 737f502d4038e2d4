package unnamed

object TrustLoadModels:

  /** Per-source record for trust anchor loading.
    *
    * `sourceName` names the source, `anchorCount` is the number of anchors taken from it,
    * and `failureCause` is Some when loading that source failed.
    */
  final case class TrustLoadEntry(
    sourceName: String,
    anchorCount: Int,
    failureCause: Option[String]):

    /**
     * A source that loaded without failure but yielded zero anchors does not count as loaded.
     */
    def isLoaded: Boolean = failureCause.isEmpty && anchorCount > 0

    def describe: String =
      failureCause match
        // A failed entry shows its reason in place of its anchor count.
        case Some(reason) => s"$sourceName=failed($reason)"
        case None         => s"$sourceName=$anchorCount"

  /** Aggregated trust-load summary. */
  final case class TrustLoadSummary(entries: List[TrustLoadEntry]):

    /**
     * With no entries this yields "0 anchors from 0/0 sources []".
     */
    def summarize: String =
      val total = entries.map(_.anchorCount).sum
      val loaded = entries.count(_.isLoaded)
      val names = entries.map(_.sourceName).mkString(", ")
      s"$total anchors from $loaded/${entries.size} sources [$names]"
