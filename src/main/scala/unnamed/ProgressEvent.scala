package unnamed

/**
 * What the learning of one activity left in the knowledge store: the skills, antipatterns and
 * entities whose source is that activity.
 */
final case class ProgressEvent(
  skills: List[Skill],
  antipatterns: List[Antipattern],
  entities: List[KnowledgeEntity]
)

/**
 * Called after an activity's learning saved new items, with the activity id, the conversation id
 * and the items stored for that activity.
 */
type ProgressCallback = (String, String, ProgressEvent) => Unit
