package unnamed

/**
 * Holds a plan's slug and name together with its PlanLimits.
 */
case class PlanInfo(
  slug: String,
  name: String,
  limits: PlanLimits
)
