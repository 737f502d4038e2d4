/*
 * Bundles skills, antipatterns and knowledge entities; the companion keeps a private all-empty
 * instance.
 */
package unnamed

final case class ActivityKnowledge(
  skills: List[Skill],
  antipatterns: List[Antipattern],
  entities: List[KnowledgeEntity]
)

object ActivityKnowledge {
  private val empty = ActivityKnowledge(List.empty, List.empty, List.empty)
}
