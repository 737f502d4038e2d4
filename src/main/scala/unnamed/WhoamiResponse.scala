/*
 * Models an identity reply with key, names, roles, features, session id, expiry and priority, plus
 * a positional factory and circe JSON codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

import java.time.Instant

/**
 * Field order must match the positional arguments in WhoamiResponse.create.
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

object WhoamiResponse:
  def create(
      publicKey: String,
      username: Option[String],
      displayName: Option[String],
      roles: Set[Role],
      customRoleId: Option[String],
      disabledFeatures: Set[String],
      sessionId: String,
      expiresAt: java.time.Instant,
      priority: Int
  ): WhoamiResponse =
    // Arguments pass by position, so reordering same-typed fields such as username and displayName
    // would silently swap their values.
    WhoamiResponse(publicKey, username, displayName, roles, customRoleId, disabledFeatures, sessionId, expiresAt, priority)

  /**
   * Default configuration keeps member names unchanged, so the JSON keys equal the Scala field
   * names.
   */
  given Encoder[WhoamiResponse] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)
  given Decoder[WhoamiResponse] = ConfiguredDecoder.derived(using io.circe.derivation.Configuration.default)
