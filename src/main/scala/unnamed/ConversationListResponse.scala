/*
 * Wraps one page of conversation summaries plus a total count, with derived circe JSON codecs.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

/**
 * Nothing here ties total to conversations.size, so the two values are set independently.
 */
case class ConversationListResponse(conversations: List[ConversationSummary], total: Int)

object ConversationListResponse {
  given Encoder[ConversationListResponse] = ConfiguredEncoder.derived[ConversationListResponse](using Configuration.default)
  given Decoder[ConversationListResponse] = ConfiguredDecoder.derived[ConversationListResponse](using Configuration.default)
}
