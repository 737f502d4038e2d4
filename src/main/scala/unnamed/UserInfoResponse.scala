package unnamed

import java.time.Instant

/**
 * Encoded with default configuration, so JSON keys match these field names.
 */
final case class UserInfoResponse(
  publicKey: String,
  username: Option[String],
  displayName: Option[String],
  roles: Set[Role],
  status: IdentityStatus,
  createdAt: Instant,
  customRoleId: Option[String],
  priority: Int
)
