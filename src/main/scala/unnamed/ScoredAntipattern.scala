package unnamed

/**
 * An antipattern with its relevance score
 */
case class ScoredAntipattern(
  antipattern: Antipattern,
  relevanceScore: Float
)
