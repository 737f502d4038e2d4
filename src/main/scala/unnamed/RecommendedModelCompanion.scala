package unnamed

import io.circe._

object RecommendedModelCompanion {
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
