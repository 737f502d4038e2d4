/*
 * Declares the client operations for checking that a server responds and for pulling, inspecting,
 * deleting and copying named models.
 */
package unnamed

import scala.concurrent.Future

trait ModelClient {
  def ping(): Future[Boolean]

  def pullModel(name: String, onProgress: PullProgress => Unit): Future[Boolean]

  def showModel(name: String, embeddingModel: String): Future[ProviderStatus]

  def deleteModel(name: String): Unit

  def copyModel(source: String, destination: String): Unit
}
