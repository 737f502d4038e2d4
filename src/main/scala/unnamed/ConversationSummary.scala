package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import java.time.Instant

/** Summary of a conversation. */
case class ConversationSummary(
    id: String,
    title: String,
    status: ConversationStatus,
    activityCount: Int,
    updatedAt: Instant)

object ConversationSummary:
  import ConversationStatus.given

  /**
   * The imported ConversationStatus given supplies the encoder this derivation uses for the
   * status field.
   */
  given Encoder[ConversationSummary] =
    ConfiguredEncoder.derived[ConversationSummary](using Configuration.default)
  given io.circe.Decoder[ConversationSummary] =
    io.circe.derivation.ConfiguredDecoder.derived[ConversationSummary](using Configuration.default)
