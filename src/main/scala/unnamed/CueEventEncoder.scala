/*
 * Builds cue notifications and encodes them as JSON tagged with a fixed notificationType.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredEncoder}

object CueEventEncoder {
  def create(activityId: String, conversationId: String, cue: String): CueReceivedNotification =
    CueReceivedNotification(activityId, conversationId, cue)

  given Encoder[CueReceivedNotification] = ConfiguredEncoder
    .derived[CueReceivedNotification](using Configuration.default)
    .mapJson { json =>
      // deepMerge lets the right-hand object win, so this tag replaces any derived
      // notificationType field.
      json.deepMerge(Json.obj("notificationType" -> Json.fromString("cue_received")))
    }
}
