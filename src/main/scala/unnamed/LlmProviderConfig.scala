package unnamed

/** LLM provider + model configuration. All fields have defaults.
  *
  * @param provider
  *   LLM provider type, e.g. "ollama". Default: "ollama"
  * @param backend
  *   Low-level HTTP backend, e.g. "ollama". Default: "ollama"
  * @param baseUrl
  *   Base URL of the LLM API server. Default: "http://localhost:11434"
  * @param textModel
  *   Model identifier for text completion calls. Default: "gemma4:e4b"
  * @param textApiKey
  *   API key for authenticated providers. Default: None
  * @param temperature
  *   Sampling temperature. None uses the provider's default. Default: None
  * @param topP
  *   Nucleus sampling probability. None uses the provider's default. Default: None
  * @param keepAliveMinutes
  *   How long the model stays loaded after the last request, in minutes. Default: 15
  * @param streamMaxTokens
  *   Maximum generation tokens for streaming calls. This is a generation budget,
  *   not context window capacity. Default via ProviderLimits
  * @param contextTokenLimit
  *   Maximum prompt + generation tokens (context window cap). Default via ProviderLimits
  * @param maxConcurrentRequests
  *   Upper bound on concurrent LLM HTTP requests. None leaves the choice to the client.
  *   Default: None
  * @param think
  *   Controls thinking/reasoning mode. None omits the setting (model default). Default: None
  * @param reasoningEffort
  *   Effort level for reasoning models, e.g. "low", "medium", "high". Default: "medium"
  */
final case class LlmProviderConfig(
  provider: String = "ollama",
  backend: String = "ollama",
  baseUrl: String = "http://localhost:11434",
  textModel: String = "gemma4:e4b",
  textApiKey: Option[String] = None,
  temperature: Option[Double] = None,
  topP: Option[Double] = None,
  keepAliveMinutes: Int = 15,
  streamMaxTokens: Int = ProviderLimits.getOllamaStreamMaxTokens,
  contextTokenLimit: Int = ProviderLimits.getOllamaContextTokenLimit,
  maxConcurrentRequests: Option[Int] = None,
  think: Option[Boolean] = None,
  reasoningEffort: String = "medium"
)
