/*
 * Carries optional filter and paging inputs for a conversation listing, with derived circe JSON
 * codecs.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

case class ConversationListRequest(status: Option[String], limit: Option[Int], offset: Option[Int])

object ConversationListRequest {
  given Encoder[ConversationListRequest] = ConfiguredEncoder.derived[ConversationListRequest](using Configuration.default)
  /**
   * Absent keys decode to None, so {} yields a request with every field unset.
   */
  given Decoder[ConversationListRequest] = ConfiguredDecoder.derived[ConversationListRequest](using Configuration.default)
}
