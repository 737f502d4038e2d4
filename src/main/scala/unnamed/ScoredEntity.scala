package unnamed

/**
 * Knowledge entity that is associated with a relevance score
 *
 * @param entity the entity
 * @param relevanceScore the associated relevance score
 */
case class ScoredEntity(
  entity: KnowledgeEntity,
  private[unnamed] val relevanceScore: Float
) { }
