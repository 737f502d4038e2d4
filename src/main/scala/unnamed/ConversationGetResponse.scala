/*
 * Carries one conversation's details and recent activity, with circe JSON codecs derived from its
 * fields.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}
import java.time.Instant

case class ConversationGetResponse(id: String, title: String, status: ConversationStatus, activityCount: Int, tokenEstimate: Int, createdAt: Instant, updatedAt: Instant, recentActivities: List[ActivitySummary], usageStats: Option[UsageStats])

object ConversationGetResponse {
  /**
   * The default configuration keeps JSON keys exactly as the field names, such as tokenEstimate,
   * and derivation needs codecs for the nested types in scope.
   */
  given Encoder[ConversationGetResponse] = ConfiguredEncoder.derived[ConversationGetResponse](using Configuration.default)
  given Decoder[ConversationGetResponse] = ConfiguredDecoder.derived[ConversationGetResponse](using Configuration.default)
}
