package unnamed

import com.typesafe.scalalogging.LazyLogging

/**
 * Isolation scope for knowledge data.
 */
enum KnowledgeScope:
  /** Not scoped: shared by everyone */
  case Global

  /** Scoped to a user */
  case User(userId: String)

  /** Scoped to a conversation */
  case Conversation(conversationId: String)

  /** Scoped to an instrument (by name) */
  case Instrument(instrumentName: String)

  /** Scoped to a project (by path) */
  case Project(projectPath: String)

object KnowledgeScope extends LazyLogging {

  /** Normalized string representation for persistence.
    * Returns (scopeType, scopeId) where scopeId is None for Global.
    */
  def describeScope(scope: KnowledgeScope): (String, Option[String]) =
    // The type strings here must match those in resolveScope exactly; a renamed string would read
    // back as Global.
    scope match {
      case KnowledgeScope.Global                => ("global", None)
      case KnowledgeScope.User(id)              => ("user", Some(id))
      case KnowledgeScope.Conversation(id)      => ("conversation", Some(id))
      case KnowledgeScope.Instrument(name)      => ("instrument", Some(name))
      case KnowledgeScope.Project(path)         => ("project", Some(path))
    }

  /** Reconstruct a KnowledgeScope from persisted fields.
    * Falls back to Global for unrecognised or malformed input.
    */
  def resolveScope(
    scopeType: String,
    scopeId: Option[String]
  ): KnowledgeScope =
    (scopeType, scopeId) match {
      // Global accepts any scopeId, so a stray id on a global row is dropped rather than rejected.
      case ("global", _)                    => Global
      case ("user", Some(id))              => User(id)
      case ("conversation", Some(id))       => Conversation(id)
      case ("instrument", Some(id))         => Instrument(id)
      case ("project", Some(id))            => Project(id)
      // Matching is exact and case-sensitive, so ("User", Some("u1")) and ("user", None) both end
      // up here.
      case _ =>
        logger.debug(
          "Unknown KnowledgeScope from DB: scopeType={}, scopeId={}. Defaulting to Global.",
          scopeType,
          scopeId
        )
        // Logged only at debug level, so malformed rows quietly become Global.
        Global
    }
}
