package unnamed

import io.circe.Encoder
import io.circe.generic.semiauto.deriveEncoder

/** Body of a successful logout: {"success": true}. */
final case class LogoutResponse(success: Boolean)

object LogoutResponse:
  given Encoder[LogoutResponse] = deriveEncoder
