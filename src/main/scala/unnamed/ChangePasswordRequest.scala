/*
 * Holds the current and new passwords, decoded from incoming JSON by a derived circe decoder; it
 * has no encoder.
 */
package unnamed

import io.circe._
import io.circe.generic.semiauto._

final case class ChangePasswordRequest(currentPassword: String, newPassword: String)

object ChangePasswordRequest {
  given Decoder[ChangePasswordRequest] = deriveDecoder
}
