package unnamed

import java.time.Instant

/**
 * Public session metadata (excludes token hash).
 */
case class SessionInfo(
  id:             String,
  publicKey:      String,
  displayName:    Option[String],
  status:         SessionStatus,
  createdAt:      Instant,
  lastActivityAt: Instant
)

object SessionInfo {
  /** JSON keys follow the field names; Instants are ISO-8601 strings. */
  given io.circe.Encoder[SessionInfo] = io.circe.generic.semiauto.deriveEncoder[SessionInfo]
  given io.circe.Decoder[SessionInfo] = io.circe.generic.semiauto.deriveDecoder[SessionInfo]

  /**
   * Copies arguments unchanged with no validation. displayName may be None, and no token hash is
   * carried here.
   */
  def create(
    id:             String,
    publicKey:      String,
    displayName:    Option[String],
    status:         SessionStatus,
    createdAt:      Instant,
    lastActivityAt: Instant
  ): SessionInfo = SessionInfo(
    id = id,
    publicKey = publicKey,
    displayName = displayName,
    status = status,
    createdAt = createdAt,
    lastActivityAt = lastActivityAt
  )
}
