package unnamed

/**
 * Nothing here ties secondaryIds and secondaryNames to equal length or matching order.
 */
case class DedupCluster(
  primaryId: String,
  primaryName: String,
  secondaryIds: List[String],
  secondaryNames: List[String],
  knowledgeType: String,
  similarityScore: Float,
  llmConfidence: String,
  llmReason: String,
  mergePreview: DedupMergePreview)
