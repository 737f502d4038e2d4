/*
 * A challenge string and its expiry Instant, encoded to JSON by a derived circe encoder.
 */
package unnamed

import io.circe._
import io.circe.generic.semiauto._

import java.time.Instant

final case class Challenge(challenge: String, expiresAt: Instant)

object Challenge {
  given Encoder[Challenge] = deriveEncoder
}
