/*
 * Wraps an EmbeddingService in an atomic reference so the delegate can be replaced while in use.
 * Property reads and embed calls always go to whichever service the reference holds at that
 * moment. Each embed overload runs through trackEmbedding, which bumps local counters and
 * HeftyMetrics before the call and records duration or an error when the future completes.
 */
package unnamed

import java.util.concurrent.atomic.{AtomicLong, AtomicReference}

import scala.concurrent.{ExecutionContext, Future}

class SwappableEmbeddingService(initial: EmbeddingService) extends EmbeddingService:

  /**
   * Public so callers can swap the delegate; each call reads it afresh, so a swap affects later
   * calls, not futures already running.
   */
  val ref = AtomicReference[EmbeddingService](initial)

  private val _callCount = AtomicLong(0)
  private val _textsEmbedded = AtomicLong(0)
  private val _totalCharsProcessed = AtomicLong(0)
  private val _errors = AtomicLong(0)

  override def modelName: String = ref.get.modelName
  override def isRealModel: Boolean = ref.get.isRealModel
  override def isAvailable: Boolean = ref.get.isAvailable
  override def embeddingDimension: Int = ref.get.embeddingDimension
  override def maxTokens: Int = ref.get.maxTokens

  // ── Instrumentation helper ──────────────────────────────────────────────────
  /** Run an embedding operation with OTel metrics. */
  private def trackEmbedding[T](texts: Int, chars: Long)(f: => Future[T])(using ExecutionContext): Future[T] =
    // Counters rise before the operation runs, so failed calls still count toward calls, texts and
    // characters.
    _callCount.incrementAndGet()
    _textsEmbedded.addAndGet(texts.toLong)
    _totalCharsProcessed.addAndGet(chars)
    val attrs = HeftyMetrics.embeddingAttributes(modelName)
    HeftyMetrics.embeddingCount.add(texts.toLong, attrs)
    val start = System.currentTimeMillis()
    f.andThen {
      case scala.util.Success(_) =>
        // Duration is recorded only on success; a failure adds to the error counters instead.
        HeftyMetrics.embeddingDuration.record(System.currentTimeMillis() - start, attrs)
      case scala.util.Failure(_) =>
        _errors.incrementAndGet()
        HeftyMetrics.embeddingErrors.add(1, attrs)
    }

  override def embed(text: String)(using ExecutionContext): Future[Vector[Float]] =
    trackEmbedding(1, text.length.toLong) { ref.get().embed(text) }

  override def embed(text: String, query: Option[String])(using ExecutionContext): Future[Vector[Float]] =
    trackEmbedding(1, text.length.toLong) { ref.get().embed(text, query) }

  override def embed(text: String, mode: String)(using ExecutionContext): Future[Vector[Float]] =
    trackEmbedding(1, text.length.toLong) { ref.get().embed(text, mode) }
