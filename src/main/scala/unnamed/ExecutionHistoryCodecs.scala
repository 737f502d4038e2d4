package unnamed

import java.time.Instant
import io.circe._
import io.circe.derivation._

object ExecutionHistoryCodecs {

  def create(
              initiativeId: String,
              startedAt: Instant,
              completedAt: Option[Instant],
              status: String
            ): ExecutionHistory = {
    ExecutionHistory(initiativeId, startedAt, completedAt, status)
  }

  /**
   * Both codecs derive from the same given configuration, so field names agree when encoding and
   * decoding.
   */
  given Encoder[ExecutionHistory] = ConfiguredEncoder.derived
  given Decoder[ExecutionHistory] = ConfiguredDecoder.derived

}
