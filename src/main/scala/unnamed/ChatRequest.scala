package unnamed

/** Request model for chat messages sent to the API.
  * @param message
  *   The message content to send
  * @param conversationId
  *   Optional unique identifier for the conversation
  * @param forceNew
  *   Optional flag to force creation of a new conversation
  * @param attachments
  *   List of file attachments
  */
final case class ChatRequest(
    message: String,
    conversationId: Option[String],
    forceNew: Option[Boolean],
    attachments: List[FileAttachment],
    personaId: Option[String]
)
