/*
 * Pairs a tool with an instrument name so it can be encoded to JSON.
 */
package unnamed

import io.circe.Encoder
import io.circe.Json
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.Configuration
import io.circe.syntax.*

final case class McpToolInfo(
  name: String,
  instrumentName: String,
  description: Option[String],
  inputSchema: Json
)

object McpToolInfo {
  /**
   * The default configuration keeps field names as declared in the JSON output.
   */
  given Encoder[McpToolInfo] = ConfiguredEncoder.derived[McpToolInfo](using Configuration.default)
}
