package unnamed

/**
 * Status of the Ollama server and its configured models.
 */
case class ConfiguredModelsStatus(
    ollamaAvailable:  Boolean,
    ollamaVersion:    Option[String],
    textModel:        ModelStatus,
    embeddingModel:   ModelStatus,
    totalModels:      Int,
    allModels:        List[String],
    downloadProgress: Map[String, ModelDownloadProgress]
)
