package unnamed

/**
 * An empty clusters list encodes as an empty JSON array.
 */
final case class DedupProposal(clusters: List[unnamed.DedupCluster])
