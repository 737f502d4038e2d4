package unnamed

/**
 * Only dimension has no default and must be supplied. Every other field falls back to the values
 * shown.
 */
case class EmbeddingConfig(
  dimension: Int,
  chunkSize: Int = 2000, overlap: Int = 60,
  retries: Int = 3, timeoutMs: Int = 1000,
  topK: Int = 50)
