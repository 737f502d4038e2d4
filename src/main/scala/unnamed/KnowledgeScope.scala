package unnamed

/**
 * Isolation scope for knowledge data.
 */
enum KnowledgeScope:
  /** Scoped to a user */
  case User(userId: String)

  /** Scoped to a conversation */
  case Conversation(conversationId: String)

  /** Scoped to an instrument (by name) */
  case Instrument(instrumentName: String)

  /** Scoped to a project (by path) */
  case Project(projectPath: String)
