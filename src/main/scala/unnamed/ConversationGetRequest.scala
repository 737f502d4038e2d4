package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Holds the id of the conversation to fetch, with circe JSON codecs derived under the default
 * configuration, keeping the field name conversationId.
 */
case class ConversationGetRequest(conversationId: String)

object ConversationGetRequest {
  given Encoder[ConversationGetRequest] =
    ConfiguredEncoder.derived[ConversationGetRequest](using Configuration.default)

  given Decoder[ConversationGetRequest] =
    ConfiguredDecoder.derived[ConversationGetRequest](using Configuration.default)
}
