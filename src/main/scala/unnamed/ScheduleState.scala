/*
 * Holds a schedule's last and next run times, its run, success and failure counts and recent
 * executions, and derives circe JSON codecs for it.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredEncoder, ConfiguredDecoder}
import java.time.Instant

case class ScheduleState(
  lastRunAt: Option[Instant] = None,
  nextRunAt: Option[Instant] = None,
  runCount: Int = 0,
  successCount: Int = 0,
  failureCount: Int = 0,
  recentExecutions: List[ExecutionHistory] = List.empty
)

object ScheduleState:
  /**
   * The default configuration uses the field names unchanged as JSON keys.
   */
  given Encoder[ScheduleState] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[ScheduleState] = ConfiguredDecoder.derived(using Configuration.default)
