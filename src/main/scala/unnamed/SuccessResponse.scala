/*
 * Wraps a single success flag as a JSON response body, with circe codecs derived from the case
 * class.
 */
package unnamed

import concurrent.ExecutionContext.Implicits.global
import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

case class SuccessResponse(
    success: Boolean
)

object SuccessResponse {
  given Encoder[SuccessResponse] = deriveEncoder[SuccessResponse]
  given Decoder[SuccessResponse] = deriveDecoder[SuccessResponse]
}
