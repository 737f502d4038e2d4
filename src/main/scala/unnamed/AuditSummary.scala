package unnamed

/**
 * One count per report category, plus the total number of items audited.
 */
final case class AuditSummary(
    totalItems: Int,
    missingKeywordsCount: Int,
    staleEmbeddingsCount: Int,
    missingEmbeddingsCount: Int,
    duplicateClustersCount: Int,
    qualityFlagsCount: Int,
    unusedItemsCount: Int
)
