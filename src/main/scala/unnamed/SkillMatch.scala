package unnamed

final case class SkillMatch(
  skillId: String,
  name: String,
  relevanceScore: Float,
  guidance: String,
  triggerConditions: List[String],
  requiredInstruments: List[String],
  pinned: Boolean
)
