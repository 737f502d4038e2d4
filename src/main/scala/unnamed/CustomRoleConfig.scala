package unnamed

import io.circe.{Decoder, Encoder}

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

object CustomRoleConfig:
  given Encoder[CustomRoleConfig] = Encoder.AsObject.derived[CustomRoleConfig]
  /**
   * Every set field is required when decoding, duplicate array entries collapse, and the two
   * String fields accept any text.
   */
  given Decoder[CustomRoleConfig] = Decoder.derived[CustomRoleConfig]
