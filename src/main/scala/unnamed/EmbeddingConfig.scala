package unnamed

/**
 * Only package unnamed can construct this, and no field is range-checked, so zero or negative
 * values pass. dimension has no default and must be supplied; chunkSize and the fields after it
 * fall back to the values shown.
 */
case class EmbeddingConfig private[unnamed] (cacheMaxSize: Int,
                                             cacheExpireMinutes: Int,
                                             maxRetries: Int,
                                             retryDelayMs: Int,
                                             batchSize: Int,
                                             keepAliveMinutes: Int,
  dimension: Int,
  chunkSize: Int = 2000, overlap: Int = 60,
  retries: Int = 3, timeoutMs: Int = 1000,
  topK: Int = 50)
