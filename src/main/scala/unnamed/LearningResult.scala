/*
 * Tallies saved skills, antipatterns, entities and applied updates, with item summaries and
 * optional usage stats.
 */
package unnamed

case class LearningResult(
  skillsSaved: Int,
  antipatternsSaved: Int,
  entitiesSaved: Int,
  updatesApplied: Int,
  items: List[LearnedItemSummary] = List.empty,
  llmUsage: Option[UsageStats] = None
)

/**
 * Empty has zero counts, no items and no usage.
 */
object LearningResult {

  /** Empty result constant */
  val empty: LearningResult = LearningResult(0, 0, 0, 0, llmUsage = None)
}
