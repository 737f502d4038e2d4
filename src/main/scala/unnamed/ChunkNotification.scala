package unnamed

import io.circe.{Encoder, Json}
import io.circe.generic.semiauto.deriveEncoder

case class ChunkNotification(activityId: String, conversationId: String, chunk: String, progress: Float, phase: String) extends ActivityNotification {

  /**
   * This stays out of derived JSON because it is a body val, not a constructor field. Keep it
   * equal to the "chunk" tag merged in by the encoder.
   */
  private val notificationType = "chunk"
  override def name: String = notificationType
}

object ChunkNotification {

  // The derived encoder omits the type tag, so it is merged into the JSON object.
  implicit val encoder: Encoder[ChunkNotification] = deriveEncoder[ChunkNotification]
    .mapJson(_.deepMerge(Json.obj("notificationType" -> Json.fromString("chunk"))))
}
