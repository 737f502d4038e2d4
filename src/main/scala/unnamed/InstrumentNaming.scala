/*
 * Builds instrument names from a fixed prefix, connection id and tool.
 */
package unnamed

object InstrumentNaming {
  def qualifiedName(connectionId: String, toolName: String): String =
    s"mcp_${connectionId}_${toolName}"
}
