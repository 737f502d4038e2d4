package unnamed

/** A recommended LLM model with its capabilities.
  *
  * @param name
  *   Full model identifier
  * @param size
  *   Human-readable parameter count (e.g., "6B", "24B")
  * @param contextLength
  *   Maximum context window (e.g., "32K", "131K", "1M")
  * @param capabilities
  *   Capability tags
  */
final case class RecommendedModel(
  name: String,
  size: String,
  contextLength: String,
  capabilities: List[String]
)
