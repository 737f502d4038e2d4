package unnamed

/**
 * Failed also exists in OutcomeStatus, but the two enums are separate types.
 */
enum PlanStepStatus:
  case Pending, Engaged, Completed, Failed, Skipped
