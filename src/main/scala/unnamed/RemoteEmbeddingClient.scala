/*
 * Embeds single texts through a subclass-supplied batch call. Results are cached in a Caffeine
 * cache that is bounded by size and access time, and only non-empty vectors are stored. Failed
 * batch calls are retried recursively. Each retry is delayed on one shared daemon scheduler thread
 * and reported back through a promise.
 */
package unnamed

import com.github.benmanes.caffeine.cache.Caffeine
import com.typesafe.scalalogging.LazyLogging
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.Promise

abstract class RemoteEmbeddingClient(
    val model: String,
    val config: EmbeddingConfig,
    modelDimension: Option[Int]
) extends LazyLogging,
      EmbeddingService:
  private val embeddingCache = Caffeine
    .newBuilder()
    .maximumSize(config.cacheMaxSize.toLong)
    .expireAfterAccess(config.cacheExpireMinutes.toLong, TimeUnit.MINUTES)
    .recordStats()
    .build[String, Vector[Float]]()

  override val modelName: String       = model
  override val isRealModel: Boolean    = true
  /**
   * An explicit dimension wins; otherwise it is looked up from the model name.
   */
  override val embeddingDimension: Int = modelDimension.getOrElse(EmbeddingModels.dimensionOf(model))

  /**
   * Daemon thread, so pending retries never keep the JVM alive; all clients' delays queue on this
   * single thread.
   */
  private val retryScheduler = Executors.newSingleThreadScheduledExecutor { runnable =>
    val thread = new Thread(runnable, "embedding-retry-scheduler")
    thread.setDaemon(true)
    thread
  }

  protected def embedBatch(texts: List[String])(using context: ExecutionContext): Future[List[Vector[Float]]]

  override def embed(text: String)(using context: ExecutionContext): Future[Vector[Float]] =
    Option(embeddingCache.getIfPresent(text)) match
      case Some(vector) =>
        logger.debug(s"Embedding cache hit (length=${text.length})")
        Future.successful(vector)
      case None =>
        // On a miss only the first returned vector is used; an empty or missing result yields an
        // empty vector and is not cached, so the next call goes remote again.
        for embeddings <- embedBatchWithRetries(List(text), config.maxRetries)
        yield embeddings.headOption match
          case Some(vector) if vector.nonEmpty =>
            embeddingCache.put(text, vector)
            vector
          case _ => Vector.empty

  protected def embedBatchWithRetries(texts: List[String], retriesLeft: Int)(using
      context: ExecutionContext
  ): Future[List[Vector[Float]]] =
    embedBatch(texts).recoverWith { case error =>
      if retriesLeft > 0 then
        // The delay grows linearly with each attempt already made.
        val delay = (config.maxRetries - retriesLeft + 1) * config.retryDelayMs
        logger.warn(
          s"Embedding generation failed, retrying in ${delay}ms (${retriesLeft - 1} retries left): ${error.getMessage}"
        )

        // The scheduled task completes this promise with the next attempt's outcome, so callers
        // see one future across all attempts.
        val promise = Promise[List[Vector[Float]]]()
        val task    = new DelayedCompletion(promise, () => embedBatchWithRetries(texts, retriesLeft - 1))

        retryScheduler.schedule(
          task,
          delay.toLong,
          TimeUnit.MILLISECONDS
        )

        promise.future
      else
        logger.warn(
          s"Embedding generation failed after ${config.maxRetries} retries: ${error.getMessage}"
        )
        // The final error is kept as the cause.
        Future.failed(
          ChainedRuntimeException(
            s"Failed to generate embeddings after ${config.maxRetries} retries: ${error.getMessage}",
            error
          )
        )
    }
