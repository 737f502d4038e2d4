/*
 * Pairs a predicate string with a value string and gives the pair circe JSON codecs.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/**
 * A predicate and value pair, decoded by StatementInput.
 */
case class StatementInput(
    predicate: String,
    value: String
)

object StatementInput:
  /**
   * The default configuration keeps the keys predicate and value unchanged, so a missing or
   * non-string field fails decoding.
   */
  given Decoder[StatementInput] = ConfiguredDecoder.derived[StatementInput](using io.circe.derivation.Configuration.default)
  given io.circe.Encoder[StatementInput] = io.circe.derivation.ConfiguredEncoder.derived[StatementInput](using io.circe.derivation.Configuration.default)
