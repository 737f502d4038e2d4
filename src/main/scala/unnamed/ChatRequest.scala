package unnamed

import io.circe.{Decoder, Encoder}
import FileAttachment.given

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

/** Codec factory for ChatRequest providing default values
  */
object ChatRequest:
  /** Default encoder for ChatRequest
    */
  given Encoder[ChatRequest] = Encoder.AsObject.derived[ChatRequest]

  /** Default decoder for ChatRequest with default values
    */
  given Decoder[ChatRequest] = Decoder.instance { cursor =>
    // Only message is required. A missing or null conversationId, forceNew or personaId decodes as
    // None, and missing or null attachments as an empty list.
    for
      message <- cursor.get[String]("message")
      conversationId <- cursor.get[Option[String]]("conversationId")
      forceNew <- cursor.getOrElse[Option[Boolean]]("forceNew")(
        defaultForceNewValue
      )
      // Each element uses the FileAttachment decoder imported above, so one bad attachment
      // fails the whole request.
      attachments <- cursor.getOrElse[List[FileAttachment]]("attachments")(
        defaultAttachments
      )
      personaId <- cursor.getOrElse[Option[String]]("personaId")(
        defaultPersonaId
      )
    yield create(message, conversationId, forceNew, attachments, personaId)
  }

  /** Create a ChatRequest with optional parameters
    */
  def create(
      message: String,
      conversationId: Option[String] = None,
      forceNew: Option[Boolean] = None,
      attachments: List[FileAttachment] = List.empty,
      personaId: Option[String] = None
  ): ChatRequest =
    ChatRequest(
      message = message,
      conversationId = conversationId,
      forceNew = forceNew,
      attachments = attachments,
      personaId = personaId
    )

  /** Default values for optional fields
    */
  def defaultForceNew: Option[Boolean] = None
  def defaultConversationId: Option[String] = None

  // Private default values for decoder
  private def defaultForceNewValue: Option[Boolean] = None
  private def defaultPersonaId: Option[String] = None
  private def defaultAttachments: List[FileAttachment] = List.empty
