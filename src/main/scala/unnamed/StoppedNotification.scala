package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/**
 * Notification that an activity was stopped.
 *
 * @param activityId The stopped activity
 * @param conversationId The conversation the activity is running in
 * @param reason Reason for stopping
 */
final case class StoppedNotification(
  activityId: String,
  conversationId: String,
  reason: String
) extends ActivityNotification {
  /**
   * Must stay equal to the notificationType literal that StoppedNotification merges into the
   * JSON.
   */
  private val notificationType = "stopped"
  override def name: String = notificationType
}

/**
 * Encoder for StoppedNotification.
 *
 * Encodes the case class fields and adds a `"notificationType": "stopped"` field.
 */
object StoppedNotification:

  private val encoder: Encoder[StoppedNotification] =
    // Derivation emits only the three constructor fields, not the private notificationType val, so
    // the type tag has to be merged in separately.
    ConfiguredEncoder.derived[StoppedNotification](using Configuration.default)
      .mapJson(_.deepMerge(Json.obj("notificationType" -> Json.fromString("stopped"))))

  def create(
    activityId: String,
    conversationId: String,
    reason: String
  ): StoppedNotification =
    StoppedNotification(
      activityId = activityId,
      conversationId = conversationId,
      reason = reason
    )

  def getEncoder: Encoder[StoppedNotification] = encoder
