/*
 * Holds the credential fields for an MCP connection, with circe JSON codecs derived from them.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder

final case class McpCredentials(
  credentialType: String,
  secretRef: Option[String],
  token: Option[String]
)

object McpCredentials:
  given Encoder[McpCredentials] = Encoder.AsObject.derived[McpCredentials]

  given Decoder[McpCredentials] = Decoder.derived[McpCredentials]
