/*
 * Holds a predicate and value string pair with circe JSON codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class StatementSummary(
    predicate: String,
    value: String
)

object StatementSummary:
  given Encoder[StatementSummary] =
    ConfiguredEncoder.derived[StatementSummary](using Configuration.default)

  /**
   * It has the same field names and default configuration as StatementInput, so JSON from either
   * type decodes as the other.
   */
  given Decoder[StatementSummary] =
    ConfiguredDecoder.derived[StatementSummary](using Configuration.default)
