package unnamed

/**
 * Both secretRef and token are optional; nothing here requires either one.
 */
final case class McpCredentials(
  credentialType: String,
  secretRef: Option[String],
  token: Option[String]
)
