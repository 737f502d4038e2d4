package unnamed

/** What OllamaClient.getModelDetails finds on an Ollama server: whether it answers, its version,
  * the state of the configured text and embedding models, every model it holds and the downloads
  * in progress.
  */
final case class ModelDetails(
  ollamaAvailable: Boolean,
  ollamaVersion: Option[String],
  textModel: ModelStatus,
  embeddingModel: ModelStatus,
  totalModels: Int,
  allModels: List[String],
  downloadProgress: Map[String, ModelDownloadProgress]
)
