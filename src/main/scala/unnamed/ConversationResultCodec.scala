/*
 * Encodes CompleteNotification as JSON, adding a notificationType of complete to every object.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.{Encoder, Json}

object ConversationResultCodec:
  private val baseEncoder = ConfiguredEncoder.derived[CompleteNotification](using Configuration.default)

  // Custom encoder that adds the notificationType field
  given Encoder[CompleteNotification] = (a: CompleteNotification) =>
    // deepMerge favours its argument, so any notificationType from the base encoder becomes
    // complete.
    baseEncoder(a).deepMerge(Json.obj("notificationType" -> Json.fromString("complete")))
