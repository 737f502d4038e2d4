/*
 * Records one initiative run with its start, optional completion and status, and converts it to
 * and from JSON.
 */
package unnamed

import io.circe._
import io.circe.derivation._

import java.time.Instant

final case class ExecutionHistory(
  initiativeId: String,
  startedAt: Instant,
  completedAt: Option[Instant],
  status: String
)

object ExecutionHistory {

  /**
   * Builds the record directly from its arguments with no checks, the same as apply.
   */
  def create(
              initiativeId: String,
              startedAt: Instant,
              completedAt: Option[Instant],
              status: String
            ): ExecutionHistory = {
    ExecutionHistory(initiativeId, startedAt, completedAt, status)
  }

  /**
   * Default configuration keeps the Scala field names as the JSON keys.
   */
  given Encoder[ExecutionHistory] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)
  given Decoder[ExecutionHistory] = ConfiguredDecoder.derived(using io.circe.derivation.Configuration.default)

}
