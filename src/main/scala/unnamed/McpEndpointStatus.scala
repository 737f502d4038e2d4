package unnamed

/**
 * Endpoint identity paired with its availability and tool list.
 */
case class McpEndpointStatus(
  endpointId: String,
  name: String,
  url: String,
  transport: McpTransport,
  available: Boolean,
  tools: List[McpToolInfo],
)
