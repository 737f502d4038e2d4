package unnamed

import io.circe.Encoder
import io.circe.Json

case class PlanNotification(
  activityId: String,
  conversationId: String,
  plannedActions: List[PlannedActionInfo],
  confidence: Float,
  responseDraft: Option[String],
  planType: String
) extends ActivityNotification {
  val notificationType = "plan"
  def name: String = notificationType
}

object PlanNotification {
  private val encoder: Encoder[PlanNotification] =
    // This literal must stay equal to notificationType above. Without a custom printer, a None
    // responseDraft is written as JSON null.
    Encoder.AsObject.derived[PlanNotification].mapJson(
      // notificationType is not a constructor field, so it is added to the derived JSON here
      json => json deepMerge Json.obj("notificationType" -> Json.fromString("plan"))
    )

  implicit def getEncoder: Encoder[PlanNotification] = encoder
}
