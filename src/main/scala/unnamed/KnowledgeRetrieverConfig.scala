package unnamed

/**
 * Configuration for knowledge retrieval.
 *
 * @param matchThreshold Maximum cosine distance to include in search results (0.0-2.0).
 *                       Lower = stricter.
 * @param hybridSearchEnabled Whether to use hybrid search (vector + FTS) by default.
 * @param vectorWeight Weight for vector similarity in RRF fusion (0.0-1.0).
 * @param ftsWeight Weight for FTS rank in RRF fusion (0.0-1.0).
 * @param relevanceDropThreshold Drop results whose distance is more than this fraction worse
 *                               than the best result. 0.2 = drop if 20% worse than best.
 */
case class KnowledgeRetrieverConfig(
  matchThreshold: Float,
  hybridSearchEnabled: Boolean,
  vectorWeight: Float,
  ftsWeight: Float,
  relevanceDropThreshold: Float
)
