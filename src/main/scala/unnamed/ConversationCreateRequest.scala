package unnamed

/**
 * None means no title was given; an empty string stays Some.
 */
case class ConversationCreateRequest(title: Option[String])
