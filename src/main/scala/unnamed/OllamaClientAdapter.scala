/*
 * Adapts an OllamaClient to the ModelClient interface by forwarding each call to the client. Only
 * showModel reshapes data: it rewraps the client's model details as a ProviderStatus tagged
 * "ollama".
 */
package unnamed

import scala.concurrent.{ExecutionContext, Future}

final class OllamaClientAdapter(client: OllamaClient)(using ExecutionContext)
    extends ModelClient:

  override def ping() =
    client.pingService

  override def pullModel(
      name: String,
      onProgress: PullProgress => Unit
  ) =
    client.ensureModel(name, onProgress)

  override def showModel(name: String, embeddingModel: String): Future[ProviderStatus] =
    // The details are mapped field by field on the given ExecutionContext. A failed Future from
    // getModelDetails passes through unchanged.
    client
      .getModelDetails(name, embeddingModel)
      .map(h =>
        ProviderStatus(
          available = h.ollamaAvailable,
          providerName = "ollama",
          version = h.ollamaVersion,
          textModel = h.textModel,
          embeddingModel = h.embeddingModel,
          totalModels = h.totalModels,
          allModels = h.allModels,
          downloadProgress = h.downloadProgress
        )
      )

  // Drops the progress entry only when that download ended in an error
  override def deleteModel(name: String): Unit =
    // Option(...) turns a null lookup into None, so an unknown name does nothing.
    Option(client.downloadProgress.get(name)) match
      case Some(j) =>
        if j.error.contains(true) then client.downloadProgress.remove(name)
      case None =>

  override def copyModel(source: String, destination: String): Unit =
    client.setProgress(source, destination)
