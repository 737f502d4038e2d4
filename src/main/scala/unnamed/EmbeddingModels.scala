package unnamed

import com.typesafe.scalalogging.LazyLogging

object EmbeddingModels extends LazyLogging {

  def newIndexEntry(
      provider: String, model: String,
      config: EmbeddingConfig, dimension: Option[Int]): OllamaEmbeddingClient = {
    new OllamaEmbeddingClient(provider, model, config, dimension)
  }

  def newEmbeddingEntry(
      provider: String, model: String, apiKey: Option[String],
      config: EmbeddingConfig, dimension: Option[Int]): OpenAiEmbeddingClient = {
    new OpenAiEmbeddingClient(provider, model, apiKey, config, dimension)
  }

  // ---- Dimension detection ----

  // Resolves a model's known embedding dimension, or the named no-dimension
  // sentinel when it has none (falls back to the default dimension, below).
  final val noDimension = 0

  private val dimensionCache = new java.util.concurrent.ConcurrentHashMap[String, Integer]()

  /**
   * Results are cached per model name, including the fallback, so the unknown-model warning is
   * logged at most once per name.
   */
  def dimensionOf(model: String): Int = dimensionCache.computeIfAbsent(model, m => {
    // Cases are tried in order and match by substring, so the first listed fragment that the name
    // contains wins.
    val detected = m match {
      case n if n.contains("minilm") || n.contains("all-minilm") => 384
      case n if n.contains("nomic") => 768
      case n if n.contains("mxbai") => 1024
      case n if n.contains("gemma") => 768
      case n if n.contains("text-embedding-3-small") => 1536
      case n if n.contains("text-embedding-3-large") => 3072
      case n if n.contains("text-embedding-ada") => 1536
      case n if n.contains("text-embedding-004") => 768
      case n if n.contains("nv-embedqa") => 1024
      case n if n.contains("qwen3-vl-embedding") => 2048
      case _ => noDimension
    }
    if (detected != noDimension) detected
    else {
      // Unknown model: fall back to the default dimension and warn.
      logger.warn(
        "Unknown embedding model '{}' - assuming 2048 dimensions (the configured " +
        "default). If the model actually embeds with a different dimension, set the " +
        "per-entry 'embedding-dimension' field for provider '{}' in the cognition " +
        "configuration; wrong-dimension vectors are skipped by the knowledge index " +
        "with a WARN.", m, m)
      defaultDimension
    }
  }).intValue

  // Dimension assumed for models missing from the table above.
  final val defaultDimension = 2048

  // ---- Token-based truncation (about three characters per token) ----

  def truncate(s: String, tokens: Int = 2048, reserve: Int = 0): String = {
    // For example, 1000 tokens with a reserve of 200 gives 2800 characters. If reserve exceeds
    // tokens * 3, the limit is negative and an empty string is returned.
    val limit = tokens * 3 - reserve
    if (s.length <= limit) s else s.take(limit)
  }
}
