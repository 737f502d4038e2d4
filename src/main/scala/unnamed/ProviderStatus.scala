package unnamed

import io.circe.Encoder
import io.circe.generic.semiauto._

/**
 * Provider status information.
 *
 * @param available
 *   whether the provider is currently available
 * @param providerName
 *   name of the provider
 * @param version
 *   optional provider version information
 * @param textModel
 *   status of the primary text model
 * @param embeddingModel
 *   status of the embedding model
 * @param totalModels
 *   total number of models available from provider
 * @param allModels
 *   list of all available model names
 * @param downloadProgress
 *   download progress information for models currently being downloaded
 */
case class ProviderStatus(
  available: Boolean,
  providerName: String,
  version: Option[String] = None,
  textModel: ModelStatus,
  embeddingModel: ModelStatus,
  totalModels: Int,
  allModels: List[String] = List.empty,
  downloadProgress: Map[String, ModelDownloadProgress] = Map.empty
)

object ProviderStatus:
  /**
   * Derivation needs Encoder instances for ModelInfo and ModelDownloadProgress in scope. Every
   * field is always written: a missing version encodes as null, and empty defaults as [] and {}.
   */
  given Encoder[ProviderStatus] = deriveEncoder
