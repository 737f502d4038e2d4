package unnamed

/**
 * Identity status enumeration
 */
enum IdentityStatus:
  /**
   * This is the only case, and it is the default status for every Identity.
   */
  case Active
