/*
 * Holds the username, password and optional display name for setup, with derived circe codecs; a
 * missing displayName key decodes to None.
 */
package unnamed

import concurrent.ExecutionContext.Implicits.global
import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

case class SetupRequest(
    username: String,
    password: String,
    displayName: Option[String] = None
)

object SetupRequest {
  given Encoder[SetupRequest] = deriveEncoder[SetupRequest]
  given Decoder[SetupRequest] = deriveDecoder[SetupRequest]
}
