package unnamed

/**
 * Only package unnamed can construct this, and no field is range-checked, so zero or negative
 * values pass.
 */
case class EmbeddingConfig private[unnamed] (cacheMaxSize: Int,
                                             cacheExpireMinutes: Int,
                                             maxRetries: Int,
                                             retryDelayMs: Int,
                                             batchSize: Int,
                                             keepAliveMinutes: Int)
