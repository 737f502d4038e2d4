package unnamed

/**
 * Scoping for retrieval: global entries, a user and a conversation.
 */
case class RetrievalScope(
  includeGlobal: Boolean = true,
  userId: Option[String] = None,
  conversationId: Option[String] = None
)

object RetrievalScope {
  /**
   * Keeps global entries and sets the conversation; userId may still be None.
   */
  def withConversation(userId: Option[String], conversationId: String): RetrievalScope =
    RetrievalScope(includeGlobal = true, userId = userId, conversationId = Some(conversationId))
}
