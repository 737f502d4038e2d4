/*
 * Holds one title string for a rename request and gives it derived Circe codecs, encoded as a JSON
 * object.
 */
package unnamed

import io.circe.{Decoder, Encoder}

final case class ConversationRenameRequest(
  title: String)

// Circe codecs
object ConversationRenameRequest:
  given Encoder[ConversationRenameRequest] = Encoder.AsObject.derived[ConversationRenameRequest]
  given Decoder[ConversationRenameRequest] = Decoder.derived[ConversationRenameRequest]
