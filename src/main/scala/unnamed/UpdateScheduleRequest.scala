/*
 * Request body holding one InitiativeSchedule, decoded from JSON by circe.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder

final case class UpdateScheduleRequest(schedule: InitiativeSchedule)

object UpdateScheduleRequest:
  /**
   * The default configuration renames nothing, so the schedule is read from the "schedule" key.
   */
  given Decoder[UpdateScheduleRequest] = ConfiguredDecoder.derived[UpdateScheduleRequest](using Configuration.default)
