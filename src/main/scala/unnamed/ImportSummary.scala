package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** Result of a knowledge bundle import: items saved, items that failed, and why they failed. */
case class ImportSummary(imported: Int, failed: Int, errors: List[String])

object ImportSummary {
  given Encoder[ImportSummary] =
    ConfiguredEncoder.derived[ImportSummary](using Configuration.default)
}
