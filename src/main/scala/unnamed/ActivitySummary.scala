package unnamed

import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder

case class ActivitySummary(
  id: String,
  status: ActivityStatus,
  createdAt: java.time.Instant
)

/**
 * The derived encoder needs an Encoder[ActivityStatus] in scope; circe supplies the Instant one.
 */
object ActivitySummary:
  // Derived with circe's default configuration, so field names are kept as written
  given Encoder[ActivitySummary] = ConfiguredEncoder.derived[ActivitySummary](using io.circe.derivation.Configuration.default)
  given io.circe.Decoder[ActivitySummary] =
    io.circe.derivation.ConfiguredDecoder.derived[ActivitySummary](using io.circe.derivation.Configuration.default)

end ActivitySummary
