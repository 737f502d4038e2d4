/*
 * Carries a list of session records plus a total count, with circe JSON codecs derived from the
 * field names.
 */
package unnamed

import concurrent.ExecutionContext.Implicits.global
import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

case class SessionListResponse(
    sessions: List[SessionInfo],
    total: Int
)

object SessionListResponse {
  given Encoder[SessionListResponse] = deriveEncoder[SessionListResponse]
  given Decoder[SessionListResponse] = deriveDecoder[SessionListResponse]
}
