package unnamed

import hefty.core.cognition.CognitionProvider

/** Singleton holder for LearningCoordinator (thread-safe). Reuses a single coordinator instance across calls. */
object LearningCoordinatorSingleton:

  /**
   * Volatile so getInstance sees the latest value without taking the lock.
   */
  @volatile
  private var instance: Option[LearningCoordinator] = None

  /** Get or create the singleton LearningCoordinator instance. */
  def getOrCreate(
    ks: KnowledgeStore,
    indexer: KnowledgeIndexer,
    emb: EmbeddingService,
    provider: CognitionProvider,
    config: LearningCoordinatorConfig,
    callback: Option[ProgressCallback] = None,
    nlp: Option[ModelLoader]
  ): LearningCoordinator =
    // Arguments are used only on first creation; later calls return the existing coordinator and
    // ignore them.
    synchronized {
      instance match
        case Some(coordinator) =>
          coordinator
        case None =>
          val coordinator = new LearningCoordinator(ks, indexer, emb, provider, config, callback, nlp)
          instance = Some(coordinator)
          coordinator
    }

  /** Get the current instance if it exists */
  def getInstance: Option[LearningCoordinator] = instance

  /** Shutdown and clear the singleton */
  def shutdown(): Unit =
    // After this, the next getOrCreate builds a fresh coordinator.
    synchronized {
      instance.foreach(_.shutdown())
      instance = None
    }
