package unnamed

import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

object StatementInputCodec:
  /**
   * Both fields are Strings without defaults, so an absent field fails decoding.
   */
  given Decoder[StatementInput] = ConfiguredDecoder.derived[StatementInput]
