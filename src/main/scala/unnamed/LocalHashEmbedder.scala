package unnamed

import com.typesafe.scalalogging.LazyLogging

import scala.annotation.nowarn
import scala.concurrent.{ExecutionContext, Future}

class LocalHashEmbedder extends EmbeddingService with LazyLogging {
  override val modelName: String = "local-hash"

  override val isRealModel: Boolean = false

  override val embeddingDimension: Int = 384

  @nowarn("msg=unused implicit parameter")
  override def embed(
      text: String
  )(using ec: ExecutionContext): Future[Vector[Float]] =
    // Computed on the calling thread and returned already completed; ec is unused.
    Future.successful {
      // Simple hash-based pseudo-embedding
      // Tokenize on whitespace and compute hash for each token
      val tokens = text.toLowerCase.trim.split("\\s+").filter(_.nonEmpty)

      // Empty or whitespace-only text gives the all-zero vector, not a unit vector.
      if (tokens.isEmpty) {
        Vector.fill(embeddingDimension)(0.0f)
      } else {
        // Initialize embedding vector
        val embedding = Array.fill(embeddingDimension)(0.0f)

        // For each token, compute hash and distribute across dimensions
        tokens.foreach { token =>
          val hash = token.hashCode

          // Use different bits of hash to set different dimensions
          val value = ((hash >> 16) & 0xffff) / 65535.0f - 0.5f // Normalize to [-0.5, 0.5]

          // Distribute token's contribution across multiple dimensions
          val dim1 = Math.abs(hash % embeddingDimension)
          // A negative hash leaves a negative remainder; abs keeps both indices in 0..383.
          val dim2 = Math.abs((hash * 31) % embeddingDimension)

          embedding(dim1) += value
          embedding(dim2) += value * 0.5f
        }

        // Normalize the vector to unit length (common for embeddings)
        val magnitude = Math.sqrt(embedding.map(x => x * x).sum).toFloat
        // Token values can cancel to zero, and dividing by zero would give NaN.
        if (magnitude > 0) {
          embedding.map(_ / magnitude).toVector
        } else {
          embedding.toVector
        }
      }
    }
}
