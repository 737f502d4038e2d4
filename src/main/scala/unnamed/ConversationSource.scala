/*
 * External conversation identity: channel type, thread id, optional thread name.
 */
package unnamed

import io.circe.{Decoder, Encoder}

final case class ConversationSource(
                               channelType: String,
                               externalThreadId: String,
                               externalThreadName: Option[String] = None
                             )

object ConversationSource:
  /**
   * Derived codecs use the field names as JSON keys.
   */
  given Encoder[ConversationSource] = Encoder.AsObject.derived
  given Decoder[ConversationSource] = Decoder.derived
