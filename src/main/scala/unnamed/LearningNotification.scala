package unnamed

import io.circe.Encoder
import io.circe.Json

/**
 * knowledgeIds defaults to empty, so it still encodes as [] when a caller leaves it out.
 */
case class LearningNotification(
  activityId: String,
  conversationId: String,
  skillCount: Int,
  antipatternCount: Int,
  entityCount: Int,
  knowledgeIds: List[String] = List.empty,
  items: List[LearnedItemInfo],
  usageStats: Option[UsageStats]
) extends ActivityNotification {
  val notificationType = "learning"
  def name: String = notificationType
}

object LearningNotification {
  private val encoder: Encoder[LearningNotification] =
    // This literal must stay equal to notificationType above.
    Encoder.AsObject.derived[LearningNotification].mapJson(
      // notificationType is not a constructor field, so it is added to the derived JSON here
      json => json deepMerge Json.obj("notificationType" -> Json.fromString("learning"))
    )

  implicit def getEncoder: Encoder[LearningNotification] = encoder
}
