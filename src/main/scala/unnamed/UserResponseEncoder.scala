/*
 * Builds the outgoing user view from an Identity and encodes it as JSON with circe's default
 * configuration, keeping field names unchanged.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import unnamed.Role.given

object UserResponseEncoder {
  given Encoder[UserInfoResponse] = ConfiguredEncoder.derived[UserInfoResponse](using Configuration.default)

  /**
   * Copies all eight fields one to one, with none renamed or derived.
   */
  def fromUserInfo(userInfo: Identity): UserInfoResponse = UserInfoResponse(
    publicKey = userInfo.publicKey,
    username = userInfo.username,
    displayName = userInfo.displayName,
    roles = userInfo.roles,
    status = userInfo.status,
    createdAt = userInfo.createdAt,
    customRoleId = userInfo.customRoleId,
    priority = userInfo.priority
  )
}
