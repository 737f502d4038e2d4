/*
 * Models a consumed-cues notification and encodes it to JSON with a fixed type tag.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** A cue was consumed. */
case class CueConsumedNotification(
    activityId: String,
    conversationId: String,
    cues: List[String],
    phase: String,
    loopNumber: Int,
) extends ActivityNotification {
  val notificationType: String = "cue_consumed"
  def name: String = notificationType
}

object CueConsumedNotification:

  /**
   * Derivation sees only constructor fields, so deepMerge adds the tag; as a plain val, this
   * encoder must be passed explicitly.
   */
  val encoder: Encoder[CueConsumedNotification] = ConfiguredEncoder.derived[CueConsumedNotification](using Configuration.default).mapJson {
      _.deepMerge(Json.obj(
        "notificationType" -> Json.fromString("cue_consumed"),
      ))
  }
