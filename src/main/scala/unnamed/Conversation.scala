/*
 * Holds one conversation record with circe JSON codecs derived from its fields.
 */
package unnamed

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.{Decoder, Encoder}

import java.time.Instant

case class Conversation(
  id: String,
  sessionId: String,
  publicKey: String,
  title: String,
  status: ConversationStatus,
  createdAt: Instant,
  updatedAt: Instant,
  activityCount: Int,
  tokenEstimate: Int,
  usageStats: Option[UsageStats] = None,
  source: Option[ConversationSource] = None
)

object Conversation:
  given Encoder[Conversation] = deriveEncoder
  /**
   * An absent or null usageStats or source decodes to None; encoding writes None as null.
   */
  given Decoder[Conversation] = deriveDecoder
