package unnamed

/**
 * The order value is separate from list position; nothing here keeps them aligned.
 */
final case class InitiativePlanStep(
  id: String,
  description: String,
  status: PlanStepStatus,
  activities: List[String],
  order: Int
)
