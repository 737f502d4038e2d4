package unnamed

/**
 * Case order fixes each ordinal, so reordering changes any value derived from ordinals.
 */
enum InitiativeStatus:
  case Active
  case Paused
  case Completed
  case Archived
