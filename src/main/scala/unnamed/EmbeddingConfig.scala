package unnamed

/**
 * Only dimension and the cache, retry, batch and keep-alive fields have no default and must be
 * supplied. Every other field falls back to the values shown.
 *
 * Only package unnamed can construct this, and no field is range-checked, so zero or negative
 * values pass.
 */
case class EmbeddingConfig private[unnamed] (
  dimension: Int,
  cacheMaxSize: Int,
  cacheExpireMinutes: Int,
  maxRetries: Int,
  retryDelayMs: Int,
  batchSize: Int,
  keepAliveMinutes: Int,
  chunkSize: Int = 2000, overlap: Int = 60,
  retries: Int = 3, timeoutMs: Int = 1000,
  topK: Int = 50)
