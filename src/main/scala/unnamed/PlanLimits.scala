package unnamed

/**
 * Field names match the JSON keys used by PlanLimitsCompanion's codecs.
 */
final case class PlanLimits(
  maxConnectedAgents: Int,
  maxSkills: Int,
  maxKnowledgeItems: Int,
  supportAvailable: Boolean,
  webSearchCredits: Int,
  webHooksCredits: Int
)
