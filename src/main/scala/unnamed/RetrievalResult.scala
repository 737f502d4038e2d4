package unnamed

/**
 * The context information that is retrieved: matched skills, antipatterns,
 * relevant entities and document hints per entity.
 */
case class RetrievalResult(
  matchedSkills: List[ScoredSkill],
  matchedAntipatterns: List[ScoredAntipattern],
  relevantEntities: List[ScoredEntity],
  entityDocumentHints: Map[String, List[EntityDocumentHint]]
)

object RetrievalResult {
  /**
   * Every field is empty, so iterating the result does nothing and no hint lookup finds an entity.
   */
  val empty: RetrievalResult = RetrievalResult(List.empty, List.empty, List.empty, Map.empty)
}
