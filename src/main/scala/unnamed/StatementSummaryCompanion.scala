package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Configuration.default keeps JSON keys identical to the case-class field names.
 */
object StatementSummary:
  given Encoder[StatementSummary] =
    ConfiguredEncoder.derived[StatementSummary](using Configuration.default)

  given Decoder[StatementSummary] =
    ConfiguredDecoder.derived[StatementSummary](using Configuration.default)
