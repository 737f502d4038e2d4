package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/**
 * Encoder for StoppedNotification.
 *
 * Encodes the case class fields and adds a `"notificationType": "stopped"` field.
 */
object StoppedNotificationCodec:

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
