package unnamed

import java.time.Instant

/**
 * Field order must match the positional arguments in WhoamiResponseCodecs.create.
 */
final case class WhoamiResponse(
    publicKey: String,
    username: Option[String],
    displayName: Option[String],
    roles: Set[Role],
    customRoleId: Option[String],
    disabledFeatures: Set[String],
    sessionId: String,
    expiresAt: Instant,
    priority: Int
)
