package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class CustomRoleConfig(
                             allowedInstruments: Set[String],
                             allowedCategories: Set[String],
                             allowedOrigins: Set[String],
                             maxRiskLevel: String,
                             accessMode: String,
                             deniedInstruments: Set[String],
                             disabledFeatures: Set[String],
                             allowedPersonas: Set[String]
                           )

// Both codecs use Configuration.default, which leaves field names unchanged as JSON keys;
// keep the two configurations the same.
object CustomRoleConfig:
  /** JSON encoder for [[CustomRoleConfig]], derived with the default circe configuration. */
  given Encoder[CustomRoleConfig] = ConfiguredEncoder.derived[CustomRoleConfig](using Configuration.default)
  /**
   * JSON decoder for [[CustomRoleConfig]]. Every set field is required when decoding, duplicate
   * array entries collapse, and the two String fields accept any text.
   */
  given Decoder[CustomRoleConfig] = ConfiguredDecoder.derived[CustomRoleConfig](using Configuration.default)
end CustomRoleConfig
