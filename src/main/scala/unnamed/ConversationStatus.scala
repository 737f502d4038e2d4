package unnamed

// Enums
enum ConversationStatus:
  /**
   * Case names are lowercase, so toString and valueOf use that exact spelling.
   */
  case ongoing
  case completed
  case all
