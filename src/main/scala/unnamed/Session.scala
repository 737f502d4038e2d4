/*
 * Holds one session record, including its token hash and expiry time. The companion's create
 * builds the same case class, passing each argument through by name.
 */
package unnamed

import java.time.Instant

case class Session(
  id:             String,
  publicKey:      String,
  status:         SessionStatus,
  tokenHash:      String,
  createdAt:      Instant,
  expiresAt:      Instant,
  lastActivityAt: Instant
)

object Session {
  /**
   * Each field is copied unchanged, so no default, check or conversion applies here.
   */
  def create(
    id:             String,
    publicKey:      String,
    status:         SessionStatus,
    tokenHash:      String,
    createdAt:      Instant,
    expiresAt:      Instant,
    lastActivityAt: Instant
  ): Session = Session(
    id = id,
    publicKey = publicKey,
    status = status,
    tokenHash = tokenHash,
    createdAt = createdAt,
    expiresAt = expiresAt,
    lastActivityAt = lastActivityAt
  )
}
