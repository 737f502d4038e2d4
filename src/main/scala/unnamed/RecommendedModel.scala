package unnamed

import io.circe._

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

object RecommendedModel {
  def create(name: String, size: String, contextLength: String, capabilities: List[String]): RecommendedModel = RecommendedModel(name, size, contextLength, capabilities)
  
  // JSON encoder for RecommendedModel
  given Encoder[RecommendedModel] = Encoder.instance { model =>
    // Size and context length are emitted as JSON strings, not numbers; an empty capabilities list
    // encodes as [].
    Json.obj(
      "name" -> Json.fromString(model.name),
      "size" -> Json.fromString(model.size),
      "contextLength" -> Json.fromString(model.contextLength),
      "capabilities" -> Json.fromValues(
        model.capabilities.map(Json.fromString)
      )
    )
  }
}
