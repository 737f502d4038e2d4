/*
 * Wraps a list of user info responses and a total count in one JSON response, whose element codecs
 * come from the givens imported from UserResponseEncoder.
 */
package unnamed

import io.circe.{ Decoder, Encoder }
import io.circe.derivation.{ ConfiguredDecoder, ConfiguredEncoder }
import UserResponseEncoder.given

// ---------------------------------------------------------------------------
// Response models
// ---------------------------------------------------------------------------

case class UserListResponse(users: List[UserInfoResponse], total: Int)

object UserListResponse:
  /**
   * Default configuration leaves member names unchanged, so the JSON keys are "users" and "total".
   */
  given Encoder[UserListResponse] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)
  given Decoder[UserListResponse] = ConfiguredDecoder.derived(using io.circe.derivation.Configuration.default)
