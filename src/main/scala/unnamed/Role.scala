package unnamed

/**
 * Role.values lists these cases in declaration order for RoleCompanion's decoder.
 */
enum Role:
  case Owner, Admin, User, Guest
