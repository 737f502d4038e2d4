/*
 * Defines JSON request and response shapes, with circe codecs derived only in the direction each
 * travels: instructions are decoded, usage statistics encoded.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder

object RemoteApiModels:
  case class SetInstructionsRequest(instructions: String)

  object SetInstructionsRequest:
    given Decoder[SetInstructionsRequest] = Decoder.derived

  case class UsageStatsResponse(stats: UsageStats, activityCount: Int)

  object UsageStatsResponse:
    given Encoder[UsageStatsResponse] = Encoder.AsObject.derived
