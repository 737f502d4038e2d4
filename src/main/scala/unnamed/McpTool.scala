/*
 * Holds a tool's name, optional description and raw JSON input schema.
 */
package unnamed

import io.circe.Json

final case class McpTool(
    name: String,
    description: Option[String],
    inputSchema: Json
)
