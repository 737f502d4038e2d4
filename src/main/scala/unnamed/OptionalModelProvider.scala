package unnamed

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.Future

/** A provider dispatcher that can transparently switch between a ModelClient implementation and None.
  *
  * When None:
  * - All operations return unavailable/failure responses
  * - Status methods return default "unavailable" status
  *
  * @param initial Initial ModelClient implementation (or None)
  */
final class OptionalModelProvider(initial: Option[ModelClient]) extends ModelClient:

  /**
   * Each call reads the reference once, so swapping it affects only calls that start afterwards.
   */
  private[unnamed] val ref = new AtomicReference[Option[ModelClient]](initial)

  override def ping(): Future[Boolean] =
    // With no client, the Future succeeds with false rather than failing.
    ref.get().map(_.ping()).getOrElse(Future.successful(false))

  override def pullModel(name: String, onProgress: PullProgress => Unit): Future[Boolean] =
    ref.get().map(_.pullModel(name, onProgress)).getOrElse(Future.successful(false))

  override def showModel(name: String, embeddingModel: String): Future[ProviderStatus] =
    // Fields not passed here keep the defaults of ProviderStatus.
    ref.get().map(_.showModel(name, embeddingModel)).getOrElse(
      Future.successful(ProviderStatus(
        available = false,
        providerName = "none",
        textModel = ModelStatus(name, false, None),
        embeddingModel = ModelStatus(embeddingModel, false, None),
        totalModels = 0
      ))
    )

  override def deleteModel(name: String): Unit =
    // Does nothing when no client is set.
    ref.get().foreach(_.deleteModel(name))

  override def copyModel(source: String, target: String): Unit =
    ref.get().foreach(_.copyModel(source, target))
