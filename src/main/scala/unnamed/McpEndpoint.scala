package unnamed

/**
 * Credentials may be None for an endpoint, but transport is always required.
 */
case class McpEndpoint(id: String, name: String, url: String, transport: McpTransport, credentials: Option[McpCredentials])
