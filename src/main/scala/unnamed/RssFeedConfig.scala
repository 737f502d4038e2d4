/*
 * Holds the settings for one RSS feed source, with circe JSON encoding and decoding derived from
 * its fields.
 */
package unnamed

import hefty.core.instrument.RiskLevel
import io.circe.Decoder
import io.circe.Encoder

case class RssFeedConfig(
  id: String,
  name: String,
  description: String,
  feedUrl: String,
  maxItems: Int,
  refreshIntervalMinutes: Int,
  riskLevel: RiskLevel,
  timeoutMs: Long
                        )

object RssFeedConfig:
  /**
   * Derivation needs circe instances for RiskLevel in scope; JSON keys match the field names.
   */
  given Encoder[RssFeedConfig] = Encoder.AsObject.derived[RssFeedConfig]
  given Decoder[RssFeedConfig] = Decoder.derived[RssFeedConfig]
