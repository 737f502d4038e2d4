/*
 * Describes a session for outside use, without the token hash or expiry and with an optional
 * display name. It also provides circe JSON codecs for that shape.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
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

  /**
   * Derived codecs use each field name as the JSON key. They need Encoder and Decoder instances
   * for SessionStatus and Instant in scope. None in displayName encodes as null, and on decoding
   * both a missing key and null become None.
   */
  given Encoder[SessionInfo] = deriveEncoder[SessionInfo]
  given Decoder[SessionInfo] = deriveDecoder[SessionInfo]
}
