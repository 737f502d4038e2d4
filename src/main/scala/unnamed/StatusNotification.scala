package unnamed

import io.circe.{Encoder, Json}
import io.circe.derivation.ConfiguredEncoder

/**
 * A notification that the status of an activity has changed and providing the number of loops that have been completed.
 */
case class StatusNotification(
    activityId: String,
    conversationId: String,
    status: ActivityStatus,
    loopCount: Int = 0,
    inputMessage: Option[String] = None
) extends ActivityNotification {
  protected val notificationType: String = "status"

  override def name: String = notificationType

}

object StatusNotification {
  // The derived encoder does not emit the notification type, so it is merged in here.
  private val encoder: Encoder[StatusNotification] = {
    val derivedEncoder = ConfiguredEncoder.derived[StatusNotification](using io.circe.derivation.Configuration.default)
    // The literal must match notificationType; on a key clash the merged value wins over the
    // derived one.
    derivedEncoder.mapJson(json =>
      json.deepMerge(Json.obj("notificationType" -> Json.fromString("status")))
    )
  }
  /**
   * No given is declared, so callers must pass this encoder explicitly.
   */
  def getEncoder: Encoder[StatusNotification] = encoder
}
