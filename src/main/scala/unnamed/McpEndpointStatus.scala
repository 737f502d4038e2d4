/*
 * Holds one endpoint's reported status, including its transport, availability and tools, and
 * derives a circe JSON encoder that relies on the imported McpTransport encoder.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.Configuration
import unnamed.McpTransport.given

final case class McpEndpointStatus(
  endpointId: String,
  name: String,
  url: String,
  transport: McpTransport,
  available: Boolean,
  tools: List[McpToolInfo],
)

object McpEndpointStatus {
  /**
   * Configuration.default keeps the case-class field names unchanged as the JSON keys, for example
   * "endpointId".
   */
  given Encoder[McpEndpointStatus] = ConfiguredEncoder.derived[McpEndpointStatus](using Configuration.default)
}
