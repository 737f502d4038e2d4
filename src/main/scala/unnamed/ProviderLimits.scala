/*
 * Looks up a provider name and returns token ceilings plus optional temperature, top-p and
 * concurrency settings. Matching is exact and case-sensitive, and any other name gets fixed
 * fallback values. The lookups and the get accessors read the same private constants, so both give
 * identical numbers.
 */
package unnamed

// Provider capability ceilings and sampling defaults.
object ProviderLimits:

  private val DefaultTopP: Double = 0.95

  /**
   * For example, "anthropic" gives 32000, while "Anthropic" gives the fallback of 16384.
   */
  def streamMaxTokensFor(provider: String): Int = provider match
    case "ollama"                  => OllamaStreamMaxTokens
    case "openai-compatible"       => OpenAiCompatibleStreamMaxTokens
    case "tensorfold"              => TensorFoldStreamMaxTokens
    case "hefty"                   => HeftyStreamMaxTokens
    case "anthropic"               => AnthropicStreamMaxTokens
    case _                         => FallbackStreamMaxTokens

  /**
   * For example, "openai-compatible" gives 64000, and an unknown name gives 32000.
   */
  def contextTokenLimitFor(provider: String): Int = provider match
    case "ollama"                  => OllamaContextTokenLimit
    case "openai-compatible"       => OpenAiCompatibleContextTokenLimit
    case "tensorfold"              => TensorFoldContextTokenLimit
    case "hefty"                   => HeftyContextTokenLimit
    case "anthropic"               => AnthropicContextTokenLimit
    case _                         => FallbackContextTokenLimit

  /**
   * Only "hefty" has a temperature (1.0); every other name gets None.
   */
  def temperatureFor(provider: String): Option[Double] = provider match
    case "hefty" => Some(HeftyTemperature)
    case _       => None

  /**
   * Every branch returns Some(0.95), so the named cases match the default, and None never comes
   * back.
   */
  def topPFor(provider: String): Option[Double] = provider match
    case "ollama"                  => Some(DefaultTopP)
    case "openai-compatible"       => Some(DefaultTopP)
    case "hefty"                   => Some(DefaultTopP)
    case _                         => Some(DefaultTopP)

  /**
   * Only "hefty" has a concurrency cap (3); every other name gets None.
   */
  def maxConcurrentRequestsFor(provider: String): Option[Int] = provider match
    case "hefty" => Some(HeftyMaxConcurrentRequests)
    case _       => None

  /**
   * These accessors return the constants directly, with no provider-name matching.
   */
  def getOllamaStreamMaxTokens: Int = OllamaStreamMaxTokens
  def getOllamaContextTokenLimit: Int = OllamaContextTokenLimit
  def getOpenAiCompatibleStreamMaxTokens: Int = OpenAiCompatibleStreamMaxTokens
  def getOpenAiCompatibleContextTokenLimit: Int = OpenAiCompatibleContextTokenLimit
  def getHeftyStreamMaxTokens: Int = HeftyStreamMaxTokens
  def getHeftyContextTokenLimit: Int = HeftyContextTokenLimit
  def getAnthropicStreamMaxTokens: Int = AnthropicStreamMaxTokens
  def getAnthropicContextTokenLimit: Int = AnthropicContextTokenLimit
  def getTensorFoldStreamMaxTokens: Int = TensorFoldStreamMaxTokens
  def getTensorFoldContextTokenLimit: Int = TensorFoldContextTokenLimit

  // Fallback for unrecognised providers
  def getFallbackStreamMaxTokens: Int              = FallbackStreamMaxTokens
  def getFallbackContextTokenLimit: Int            = FallbackContextTokenLimit

  /**
   * For each provider, the stream ceiling is below its context limit, for example 16384 against
   * 32000 for ollama.
   */
  private val OllamaStreamMaxTokens             = 16384
  private val OllamaContextTokenLimit           = 32000

  private val OpenAiCompatibleStreamMaxTokens   = 16384
  private val OpenAiCompatibleContextTokenLimit = 64000

  private val HeftyStreamMaxTokens              = 32000
  private val HeftyContextTokenLimit            = 200000
  private val HeftyTemperature                  = 1.0
  private val HeftyMaxConcurrentRequests        = 3

  private val AnthropicStreamMaxTokens          = 32000
  private val AnthropicContextTokenLimit        = 200000

  private val TensorFoldStreamMaxTokens         = 16384
  private val TensorFoldContextTokenLimit       = 32000

  /**
   * These values match ollama and tensorfold.
   */
  private val FallbackStreamMaxTokens           = 16384
  private val FallbackContextTokenLimit         = 32000
