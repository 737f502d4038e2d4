package unnamed

import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder

import java.time.Instant

case class ActivitySummary(id: String, status: ActivityStatus, createdAt: Instant)

/**
 * The derived encoder needs an Encoder[ActivityStatus] in scope; circe supplies the Instant one.
 */
object ActivitySummary:
  // Derived with circe's default configuration, so field names are kept as written
  given Encoder[ActivitySummary] = ConfiguredEncoder.derived[ActivitySummary]

end ActivitySummary
