package unnamed

/**
 * The status encoder is a plain val, not a given, so derivation won't find it.
 */
case class ActivitySummary(
  id: String,
  status: ActivityStatus,
  createdAt: java.time.Instant
)
