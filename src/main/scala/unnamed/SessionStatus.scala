/*
 * Lists the three states a session can be in, with circe JSON encoder and decoder derived for the
 * enum.
 */
package unnamed

import concurrent.ExecutionContext.Implicits.global
import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

enum SessionStatus {
  case Active, Expired, Revoked
}

object SessionStatus {
  given Encoder[SessionStatus] = deriveEncoder[SessionStatus]
  given Decoder[SessionStatus] = deriveDecoder[SessionStatus]
}
