/*
 * Holds a conversation id and status string, with circe JSON codecs derived under the default
 * configuration, so field names match the parameter names.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class ConversationCreateResponse(conversationId: String, status: String)

object ConversationCreateResponse {
  given Encoder[ConversationCreateResponse] =
    ConfiguredEncoder.derived[ConversationCreateResponse](using Configuration.default)

  given Decoder[ConversationCreateResponse] =
    ConfiguredDecoder.derived[ConversationCreateResponse](using Configuration.default)
}
