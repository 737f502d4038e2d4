/*
 * Describes one reusable HTTP endpoint instrument as a case class, with circe JSON encoding and
 * decoding derived from its fields.
 */
package unnamed

import hefty.core.instrument.RiskLevel
import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/** Configuration for a reusable custom API instrument
  */
case class ApiEndpointConfig(
    id: String,
    name: String,
    description: String,
    method: HttpMethod,
    urlTemplate: String,
    headers: Map[String, String],
    bodyTemplate: Option[String],
    responseMapping: Option[String],
    private val secretRefs: List[String],
    riskLevel: RiskLevel,
    timeoutMs: Long
)

object ApiEndpointConfig {
  given Encoder[ApiEndpointConfig] =
    // Configuration.default leaves member names unchanged, so the JSON keys match the field names
    // exactly, such as "timeoutMs" and "urlTemplate".
    ConfiguredEncoder.derived[ApiEndpointConfig](using Configuration.default)
  given Decoder[ApiEndpointConfig] =
    // The decoder uses the same configuration as the encoder, so output from the encoder decodes
    // back.
    ConfiguredDecoder.derived[ApiEndpointConfig](using Configuration.default)
}
