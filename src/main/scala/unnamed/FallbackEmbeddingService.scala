package unnamed

import scala.concurrent.{ExecutionContext, Future}
import java.util.concurrent.atomic.AtomicReference
import com.typesafe.scalalogging.LazyLogging

/**
 * An EmbeddingService decorator that tries multiple providers in priority order.
 * When a provider fails, it automatically falls back to the next provider in the list.
 *
 * The active vector index uses `indexDimension` dimensions. Among usable providers,
 * those whose embedding dimension matches the index are tried first. Vectors of a
 * different dimension are still returned but must not be inserted into the active index.
 *
 * Once a provider fails, it is suspended with exponential backoff. The cooldown
 * increases with consecutive failures up to a maximum. A successful call resets
 * the provider to available.
 *
 * The `isUsable` check only controls provider preference, not index compatibility.
 */
class FallbackEmbeddingService(
  providers: List[(EmbeddingService, String)],
  indexDimension: Int,
  registry: Option[ProviderHealthTracker],
  registryKeys: Map[String, ProviderHealthTracker.Key],
  warmupSkipTtlMs: Long = 120000L,
  clock: () => Long = () => System.currentTimeMillis()
) extends EmbeddingService with LazyLogging {
  // At least one entry is needed because activeProvider falls back to tracked.head, which would
  // throw on an empty list.
  require(providers.nonEmpty, "FallbackEmbeddingService requires at least one embedding provider entry")

  /** Tracks health state for each provider. */
  class ProviderEntry(val service: EmbeddingService, val label: String) {
    /**
     * Success and failure callbacks run on the execution context and may race, so health is
     * swapped atomically.
     */
    val health: AtomicReference[ProviderAvailability] =
      new AtomicReference(ProviderAvailability.Available)

    def getHealth(): ProviderAvailability = health.get()

    /** Returns the registry key for this provider's warmup state, if available. */
    def findRegistryEntry(): Option[ProviderHealthTracker.Key] = registryKeys.get(label)

    def isUsable: Boolean = {
      val available = health.get() match {
        case ProviderAvailability.Available        => true
        case suspended: ProviderAvailability.Suspended => suspended.isExpiredAt(clock())
      }
      // A provider is skipped while the shared registry reports it down within warmupSkipTtlMs
      // (120000 ms by default). With no registry, or no key for this label, only local health
      // decides.
      available && !registry.exists(tracker => findRegistryEntry().exists(key => tracker.isRecentlyDown(key, warmupSkipTtlMs)))
    }

    def markFailed(e: Throwable): Unit = {
      // The update function may be retried under contention, so it derives the streak only from
      // the current state.
      health.updateAndGet { current =>
        val consecutive = current match {
          case suspended: ProviderAvailability.Suspended => suspended.consecutive + 1
          case _ => 1
        }
        // Exponential backoff starting at one minute, capped at five minutes
        val cooldownMs = math.min(60000L * math.pow(2.0, math.min(consecutive - 1, 4)).toLong, 300000L)
        // getMessage may be null, so the exception's class name serves as the reason instead.
        val reason = Option(e.getMessage).getOrElse(e.getClass.getSimpleName)
        ProviderAvailability.Suspended(
          clock() + cooldownMs,
          reason,
          consecutive
        )
      }: Unit
    }
  }

  private val tracked: List[ProviderEntry] = providers.map {
    case (service, label) => new ProviderEntry(service, label)
  }

  /**
   * Starts as null so the first mismatch always logs a warning. Later mismatches from the same
   * label log at debug.
   */
  private val lastMismatchLabel: AtomicReference[String] = new AtomicReference(null)

  def getIndexDimension: Int = indexDimension

  private def preferredProviders(): List[ProviderEntry] = {
    val usable = tracked.filter(_.isUsable)
    // With nothing usable, every entry is returned so activeProvider still has one.
    // attemptProviders then skips each of them and fails with the exhausted message.
    if (usable.isEmpty) tracked
    else {
      // partition keeps the priority order within each group. If no provider matches
      // indexDimension, the usable order is kept.
      val (compatible, incompatible) = usable.partition(_.service.embeddingDimension == indexDimension)
      if (compatible.nonEmpty) compatible ++ incompatible else usable
    }
  }

  private def activeProvider: ProviderEntry =
    preferredProviders().headOption.getOrElse(tracked.head)

  private def entryFor(service: EmbeddingService): ProviderEntry =
    tracked.find(_.service eq service).getOrElse(activeProvider)

  private def checkVectorDimension(entry: ProviderEntry, vector: Vector[Float]): Unit = {
    if (vector.nonEmpty) {
      val size = vector.size
      if (size != indexDimension) {
        val label = entry.label
        if (lastMismatchLabel.get() != label) {
          lastMismatchLabel.set(label)
          logger.warn(
            s"Embedding provider '$label' served a $size-dimension embedding while the active vector index uses $indexDimension dimensions " +
            s"(the primary provider's configured dimension). These vectors MUST NOT be inserted " +
            s"into the active index — index consumers will skip insertion. " +
            s"Generation continues so enrichment/learning do not hard-fail."
          )
        } else {
          logger.debug(s"Embedding provider '$label' dimension mismatch continues (actual=$size, index=$indexDimension)")
        }
      }
    }
  }

  /** Report a health check result to the registry for the given provider entry. */
  private def reportOutcome(entry: ProviderEntry, available: Boolean, failure: Option[Throwable]): Unit = {
    for (tracker <- registry) {
      for (key <- entry.findRegistryEntry()) {
        tracker.recordCheck(
          key = key,
          available = available,
          source = ProviderHealthTracker.CheckSource.Runtime,
          backend = "",
          error = failure.map(e => Option(e.getMessage).getOrElse(e.getClass.getSimpleName))
        )
      }
    }
  }

  /** Try each provider in priority order, falling back on failure. */
  private def attemptProviders[T](
    label: String,
    fn: EmbeddingService => Future[T]
  )(implicit ec: ExecutionContext): Future[T] = {
    def loop(providers: List[ProviderEntry]): Future[T] = {
      providers match {
        case Nil =>
          val soonest = tracked.map(_.getHealth()).collect {
            case suspended: ProviderAvailability.Suspended => suspended
          }.minByOption(_.until)
          val message = soonest match {
            case Some(soonest) =>
              val waitMs = soonest.remainingMillis(clock())
              s"All embedding providers exhausted for $label. Nearest recovery in ${waitMs}ms: ${soonest.reason}"
            case None =>
              s"All embedding providers exhausted for $label with no recovery time available"
          }
          Future.failed(new ChainedRuntimeException(message))
        case entry :: tail =>
          // Usability is checked again at attempt time, because an earlier provider's failure or a
          // registry update may have changed it.
          if (!entry.isUsable) {
            logger.debug(s"Skipping suspended embedding provider '${entry.label}' for $label")
            loop(tail)
          } else {
            fn(entry.service)
              .map { result =>
                // Resetting to Available clears the streak, so the next failure starts again at a
                // one-minute cooldown.
                entry.health.set(ProviderAvailability.Available)
                reportOutcome(entry, available = true, failure = None)
                result
              }
              .recoverWith {
                case e =>
                  // On the last provider the original exception is passed on rather than the
                  // exhausted message. Nil is reached only when the remaining entries were
                  // skipped.
                  if (tail.nonEmpty) {
                    logger.warn(s"Embedding provider '${entry.label}' failed for $label: ${e.getMessage}. Trying next fallback.")
                    entry.markFailed(e)
                    reportOutcome(entry, available = false, failure = Some(e))
                    loop(tail)
                  } else {
                    logger.warn(s"Last embedding provider '${entry.label}' failed for $label: ${e.getMessage}")
                    entry.markFailed(e)
                    reportOutcome(entry, available = false, failure = Some(e))
                    Future.failed(e)
                  }
              }
          }
      }
    }
    loop(preferredProviders())
  }

  /**
   * This metadata comes from the provider that is currently preferred, which can change between
   * calls.
   */
  override def isAvailable: Boolean = activeProvider.service.isAvailable

  def isRealModel: Boolean = activeProvider.service.isRealModel

  def modelName: String = activeProvider.service.modelName

  def embeddingDimension: Int = activeProvider.service.embeddingDimension

  def embed(text: String)(using ec: ExecutionContext): Future[Vector[Float]] = {
    attemptProviders("generateEmbedding", service =>
      service.embed(text).map { vector => checkVectorDimension(entryFor(service), vector); vector })
  }

  override def embed(text: String, title: Option[String])(using ec: ExecutionContext): Future[Vector[Float]] = {
    attemptProviders("generateDocumentEmbedding", service =>
      service.embed(text, title).map { vector => checkVectorDimension(entryFor(service), vector); vector })
  }

  override def embed(text: String, query: String)(using ec: ExecutionContext): Future[Vector[Float]] = {
    attemptProviders("generateQueryEmbedding", service =>
      service.embed(text, query).map { vector => checkVectorDimension(entryFor(service), vector); vector })
  }
}
