/*
 * Defines the AgentToken record of token, hash, activity, key and timestamps.
 */
package unnamed

import java.time.Instant

object AgentModels {
  
  /**
   * Token and createdAt stay private, and tokenHash is visible only inside package unnamed.
   */
  case class AgentToken(
    private val token: String,
    private[unnamed] val tokenHash: String,
    val activityId: String,
    val publicKey: String,
    private val createdAt: Instant,
    val expiresAt: Instant
  )
}
