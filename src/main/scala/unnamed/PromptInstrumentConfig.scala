/*
 * Holds one prompt-driven instrument's settings as an immutable record and supplies circe JSON
 * codecs for reading and writing it.
 */
package unnamed

import hefty.core.instrument.{ModelHint, RiskLevel}
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class PromptInstrumentConfig(
    id: String,
    name: String,
    description: String,
    promptTemplate: String,
    inputSchema: Json,
    outputSchema: Json,
    modelHint: ModelHint,
    riskLevel: RiskLevel,
    maxTokens: Int,
    parseAsJson: Boolean
)

object PromptInstrumentConfig:
  /**
   * Configuration.default keeps JSON keys identical to the camelCase field names; deriving both
   * codecs also requires codecs for ModelHint and RiskLevel.
   */
  given Encoder[PromptInstrumentConfig] = ConfiguredEncoder.derived[PromptInstrumentConfig](using Configuration.default)
  given Decoder[PromptInstrumentConfig] = ConfiguredDecoder.derived[PromptInstrumentConfig](using Configuration.default)
