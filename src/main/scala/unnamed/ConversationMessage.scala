/*
 * Holds a chat message's role, text and content parts; the companion derives its JSON encoder and
 * adds a text-only constructor.
 */
package unnamed

import io.circe.Encoder

final case class ConversationMessage(
  role: String,
  content: String,
  contentParts: List[ContentPart]
):

  /**
   * True when any part is an image, whether inline or from a file; an empty part list gives false.
   */
  def hasNonTextParts: Boolean = contentParts.exists {
    case ContentPart.ImagePart(_) | ContentPart.ImageFilePart(_, _) => true
    case _ => false
  }

object ConversationMessage:

  given Encoder[ConversationMessage] = Encoder.AsObject.derived

  def apply(role: String, content: String): ConversationMessage =
    ConversationMessage(
      role = role,
      content = content,
      contentParts = defaultContentParts
    )

  def defaultContentParts: List[ContentPart] = List.empty
