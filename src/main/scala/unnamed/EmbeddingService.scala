package unnamed

import scala.concurrent.{ExecutionContext, Future}

/**
 * Turns text into an embedding vector. The title and task forms let a model that knows
 * document and query prompts use them; by default both embed the bare text.
 */
trait EmbeddingService:
  def modelName: String

  /** False for stand-in embedders whose vectors carry no meaning (LocalHashEmbedder). */
  def isRealModel: Boolean

  def embeddingDimension: Int

  /** Whether the service can currently take requests. */
  def isAvailable: Boolean = true

  /** Text budget, in tokens, of one embedding request. */
  def maxTokens: Int = 2048

  def embed(text: String)(using ExecutionContext): Future[Vector[Float]]

  /** Embeds a document, with its title where the model uses one. */
  def embed(text: String, title: Option[String])(using ExecutionContext): Future[Vector[Float]] =
    embed(text)

  /** Embeds a query for the given task where the model uses one. */
  def embed(text: String, task: String)(using ExecutionContext): Future[Vector[Float]] =
    embed(text)
