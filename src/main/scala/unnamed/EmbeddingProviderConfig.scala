/*
 * Holds the settings for reaching an embedding service and choosing its model.
 */
package unnamed

/**
 * Every field has a default, so a no-argument call targets a local endpoint and leaves the three
 * optional values as None.
 */
case class EmbeddingProviderConfig(provider: String = "ollama",
                                   backend: String = "ollama",
                                   baseUrl: String = "http://localhost:11434",
                                   embeddingModel: String = "nomic-embed-text",
                                   embeddingApiKey: Option[String] = None,
                                   embeddingDimension: Option[Int] = None,
                                   contextTokenLimit: Option[Int] = None)
