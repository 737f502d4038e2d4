package unnamed

/**
 * CanEqual allows == between InitiativeFrequency values under strict equality.
 */
enum InitiativeFrequency derives CanEqual:
  case Hourly, Daily, Weekly, Monthly
