package unnamed

/**
 * Factory for creating knowledge retriever instances.
 */
object RetrieverFactory:

  /**
   * Create a hybrid knowledge retriever.
   *
   * @param store The knowledge store for database operations
   * @param indexer The indexer for write operations
   * @param embeddings The swappable embedding service for query embedding
   * @param config Runtime configuration
   */
  def create(
    store: KnowledgeStore,
    indexer: KnowledgeIndexer,
    embeddings: SwappableEmbeddingService,
    config: KnowledgeRetrieverConfig
  ): HybridKnowledgeRetriever =
    // Arguments go straight through in the same order; config values are not checked here.
    HybridKnowledgeRetriever(store, indexer, embeddings, config)
