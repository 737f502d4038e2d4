package unnamed

import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.{Encoder, Json}

case class PreReasoningNotification(
    activityId: String,
    conversationId: String,
    enrichment: Option[Enrichment],
    conversationContext: Option[String],
    conversationMessages: Option[List[ConversationMessage]]
) extends ActivityNotification:
  /**
   * Must equal the "pre_reasoning" literal merged by the encoder below; changing only one makes
   * name and the JSON tag disagree.
   */
  private val notificationType = "pre_reasoning"
  override def name: String   = notificationType

object PreReasoningNotification:
  // the type tag is not a product field, so it is merged into the derived JSON
  implicit val encoder: Encoder[PreReasoningNotification] = ConfiguredEncoder
    .derived[PreReasoningNotification](using Configuration.default)
    .mapJson(
      _.deepMerge(
        Json.obj(
          "notificationType" -> Json.fromString("pre_reasoning")
        )
      )
    )
