/*
 * Carries one conversation id for archiving, with circe codecs that read and write a single
 * conversationId field.
 */
package unnamed

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.{Decoder, Encoder}

case class ConversationArchiveRequest(conversationId: String)

object ConversationArchiveRequest:
  given Decoder[ConversationArchiveRequest] = deriveDecoder
  given Encoder[ConversationArchiveRequest] = deriveEncoder
