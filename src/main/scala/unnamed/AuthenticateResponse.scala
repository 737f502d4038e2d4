/*
 * Session token, expiry and identity, serialized to JSON through a derived circe encoder.
 */
package unnamed

import io.circe._
import io.circe.generic.semiauto._

final case class AuthenticateResponse(sessionToken: String, expiresIn: Long,  identity: IdentityInfo)

object AuthenticateResponse {
  given Encoder[AuthenticateResponse] = deriveEncoder
}
