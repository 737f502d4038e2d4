/*
 * Holds the record of one conversation activity: its input, optional enrichment and context,
 * reasoning loops, optional response, status and timestamps. Circe JSON codecs for it are derived
 * from its fields.
 */
package unnamed

import java.time.Instant
import io.circe.*
import io.circe.derivation.{ConfiguredEncoder, ConfiguredDecoder}

case class Activity(
  id: String,
  conversationId: String,
  input: ActivityInput,
  enrichment: Option[Enrichment],
  conversationContext: Option[String],
  reasoningLoops: List[ReasoningLoop],
  response: Option[String],
  status: ActivityStatus,
  createdAt: Instant,
  completedAt: Option[Instant],
  usageStats: Option[UsageStats] = None,
  truncated: Boolean = false,
  finishReason: Option[String] = None)

object Activity:
  /**
   * Configured derivation takes a circe derivation Configuration from the context, so one must be
   * resolvable here for both codecs to compile.
   */
  given Encoder[Activity] = ConfiguredEncoder.derived[Activity]
  given Decoder[Activity] = ConfiguredDecoder.derived[Activity]
