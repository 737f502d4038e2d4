package unnamed

import java.time.Instant

/**
 * Status is a plain String, so nothing here limits its values.
 */
final case class ExecutionHistory(
  initiativeId: String,
  startedAt: Instant,
  completedAt: Option[Instant],
  status: String
)
