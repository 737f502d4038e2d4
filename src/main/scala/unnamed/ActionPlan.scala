package unnamed

/**
 * Decoded by ActionPlanCompanion, which supplies defaults for absent fields.
 */
case class ActionPlan(
  actions: List[PlannedAction],
  responseDraft: String,
  confidence: Float
)
