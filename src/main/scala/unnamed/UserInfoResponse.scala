package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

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

object UserInfoResponse:
  /** Reads a user back from its JSON form (the encoder is UserResponseEncoder's). */
  given Decoder[UserInfoResponse] = ConfiguredDecoder.derived(using Configuration.default)
