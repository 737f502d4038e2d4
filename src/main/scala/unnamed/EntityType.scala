package unnamed

/**
 * Only one case, and EntityReference.entityType stays a plain String.
 */
enum EntityType:
  case Placeholder
