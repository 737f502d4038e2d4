/*
 * Holds one chat reply with its activity and conversation ids, status and response text, plus
 * circe JSON codecs for it.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

case class ChatResponse(activityId: String, private val conversationId: String, private val status: String, private val response: String)

object ChatResponse {
  /**
   * Both codecs are derived from the constructor fields, so JSON keys follow the parameter names.
   */
  given Encoder[ChatResponse] = deriveEncoder[ChatResponse]
  given Decoder[ChatResponse] = deriveDecoder[ChatResponse]
}
