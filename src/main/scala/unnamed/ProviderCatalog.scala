/*
 * Holds a fixed, in-memory catalog of five language-model provider definitions and the lookups
 * over them. Each definition is built once through ProviderDefinition.create with its endpoint,
 * API key requirement, capability flags, suggested models and defaults, and takes its numeric
 * tuning values from ProviderLimits. Callers can read the ordered list or look one up by exact id.
 * An id that may not be in the catalog can first be mapped onto one of the five catalog ids,
 * because unrecognised ids fall back to the openai-compatible entry.
 */
package unnamed

object ProviderCatalog:

  /**
   * Local entry that needs no API key, and the only one here with both text and embedding
   * recommendations; its two default models are taken from those lists. Sampling and concurrency
   * defaults are looked up with the same string as its id.
   */
  private final val ollama = ProviderDefinition.create(
    id = "ollama",
    name = "Ollama",
    backend = "ollama",
    local = true,
    defaultUrl = "http://localhost:11434",
    needsApiKey = false,
    supportsModelListing = true,
    supportsEmbedding = true,
    recommendedModels = List(
      RecommendedModel.create("gemma4:e4b", "9.6GB", "128K", List("Text", "Image")),
      RecommendedModel.create("nemotron-3-nano:4b", "2.8GB", "256K", List("Text"))
    ),
    recommendedEmbeddingModels = List(
      RecommendedModel.create("nomic-embed-text", "274MB", "8K", List("Embedding")),
      RecommendedModel.create("mxbai-embed-large", "670MB", "512", List("Embedding")),
      RecommendedModel.create("all-minilm", "46MB", "2K", List("Embedding"))
    ),
    defaultTextModel = "gemma4:e4b",
    defaultEmbeddingModel = "nomic-embed-text",
    defaultKeepAliveMinutes = 15,
    defaultStreamMaxTokens = ProviderLimits.getOllamaStreamMaxTokens,
    defaultContextTokenLimit = ProviderLimits.getOllamaContextTokenLimit,
    defaultTemperature = ProviderLimits.temperatureFor("ollama"),
    defaultTopP = ProviderLimits.topPFor("ollama"),
    defaultMaxConcurrentRequests = ProviderLimits.maxConcurrentRequestsFor("ollama")
  )

  /**
   * Generic remote entry on the openai backend that offers no recommended models and leaves the
   * default text model empty, so the model must be supplied elsewhere; only the embedding default
   * is set.
   */
  private final val openAiCompatible = ProviderDefinition.create(
    id = "openai-compatible",
    name = "OpenAI compatible",
    backend = "openai",
    local = false,
    defaultUrl = "https://openrouter.ai/api",
    needsApiKey = true,
    supportsModelListing = true,
    supportsEmbedding = true,
    recommendedModels = List.empty,
    recommendedEmbeddingModels = List.empty,
    defaultTextModel = "",
    defaultEmbeddingModel = "nomic-embed-text",
    defaultKeepAliveMinutes = 15,
    defaultStreamMaxTokens = ProviderLimits.getOpenAiCompatibleStreamMaxTokens,
    defaultContextTokenLimit = ProviderLimits.getOpenAiCompatibleContextTokenLimit,
    defaultTemperature = ProviderLimits.temperatureFor("openai-compatible"),
    defaultTopP = ProviderLimits.topPFor("openai-compatible"),
    defaultMaxConcurrentRequests = ProviderLimits.maxConcurrentRequestsFor("openai-compatible")
  )

  /**
   * Shares the openai backend with openAiCompatible but has its own id, URL and model defaults,
   * and a 30-minute keep-alive instead of 15.
   */
  private final val hefty = ProviderDefinition.create(
    id = "hefty",
    name = "Hosted platform",
    backend = "openai",
    local = false,
    defaultUrl = "https://gate1.llm.platform.example",
    needsApiKey = true,
    supportsModelListing = true,
    supportsEmbedding = true,
    recommendedModels = List.empty,
    recommendedEmbeddingModels = List.empty,
    defaultTextModel = "qwen38-nvfp4",
    defaultEmbeddingModel = "qwen3-vl-embedding-2b-awq",
    defaultKeepAliveMinutes = 30,
    defaultStreamMaxTokens = ProviderLimits.getHeftyStreamMaxTokens,
    defaultContextTokenLimit = ProviderLimits.getHeftyContextTokenLimit,
    defaultTemperature = ProviderLimits.temperatureFor("hefty"),
    defaultTopP = ProviderLimits.topPFor("hefty"),
    defaultMaxConcurrentRequests = ProviderLimits.maxConcurrentRequestsFor("hefty")
  )

  /**
   * Model listing and embedding are both off, so the recommended text models are the only model
   * choices given here and the embedding default is empty.
   */
  private final val anthropic = ProviderDefinition.create(
    id = "anthropic",
    name = "Anthropic",
    backend = "anthropic",
    local = false,
    defaultUrl = "https://api.anthropic.com",
    needsApiKey = true,
    supportsModelListing = false,
    supportsEmbedding = false,
    recommendedModels = List(
      RecommendedModel.create("claude-sonnet-4-5", "API", "200K", List("Text", "Image")),
      RecommendedModel.create("claude-opus-4-5", "API", "200K", List("Text", "Image")),
      RecommendedModel.create("claude-haiku-4-5", "API", "200K", List("Text", "Image"))
    ),
    recommendedEmbeddingModels = List.empty,
    defaultTextModel = "claude-sonnet-4-5",
    defaultEmbeddingModel = "",
    defaultKeepAliveMinutes = 15,
    defaultStreamMaxTokens = ProviderLimits.getAnthropicStreamMaxTokens,
    defaultContextTokenLimit = ProviderLimits.getAnthropicContextTokenLimit,
    defaultTemperature = ProviderLimits.temperatureFor("anthropic"),
    defaultTopP = ProviderLimits.topPFor("anthropic"),
    defaultMaxConcurrentRequests = ProviderLimits.maxConcurrentRequestsFor("anthropic")
  )

  /**
   * Marked local yet requires an API key; it lists models but has no embedding support and no
   * default models.
   */
  private final val tensorfold = ProviderDefinition.create(
    id = "tensorfold",
    name = "TensorFold",
    backend = "tensorfold",
    local = true,
    defaultUrl = "http://localhost:8000",
    needsApiKey = true,
    supportsModelListing = true,
    supportsEmbedding = false,
    recommendedModels = List.empty,
    recommendedEmbeddingModels = List.empty,
    defaultTextModel = "",
    defaultEmbeddingModel = "",
    defaultKeepAliveMinutes = 15,
    defaultStreamMaxTokens = ProviderLimits.getTensorFoldStreamMaxTokens,
    defaultContextTokenLimit = ProviderLimits.getTensorFoldContextTokenLimit,
    defaultTemperature = ProviderLimits.temperatureFor("tensorfold"),
    defaultTopP = ProviderLimits.topPFor("tensorfold"),
    defaultMaxConcurrentRequests = ProviderLimits.maxConcurrentRequestsFor("tensorfold")
  )

  /**
   * The order of this list is the order providers returns and the order findById searches.
   */
  private final val all: List[ProviderDefinition] = List(
    ollama,
    openAiCompatible,
    hefty,
    anthropic,
    tensorfold
  )

  def providers: List[ProviderDefinition] =
    all

  /**
   * Exact, case-sensitive match on id that returns None for any unknown id, including ids that
   * normalizeProviderId would redirect. Normalize first when the id may not be a catalog id.
   */
  def findById(id: String): Option[ProviderDefinition] =
    all.find(_.id == id)

  /**
   * Four ids map to themselves, and every other string becomes openai-compatible, including the
   * empty string, differently cased ids and openai-compatible itself. For example, vllm and Ollama
   * both yield openai-compatible, which findById then resolves.
   */
  def normalizeProviderId(id: String): String =
    id match
      case "ollama" => "ollama"
      case "hefty" => "hefty"
      case "anthropic" => "anthropic"
      case "tensorfold" => "tensorfold"
      case _ => "openai-compatible"

  private final val legacyProviderIds: Set[String] = Set(
    "openai",
    "lmstudio",
    "nvidia",
    "huggingface",
    "sglang",
    "custom",
    "vllm",
    "gemini"
  )
