package unnamed

/** Snapshot of throttle state. */
final case class ThrottleStatus(
  throttled: Boolean,
  remainingMs: Long,
  consecutiveThrottles: Int,
)
