package unnamed

import io.circe.Json
import org.apache.pekko.http.scaladsl.model.HttpHeader
import org.apache.pekko.http.scaladsl.model.headers.RawHeader

/** The wire format of one chat backend (Ollama, OpenAI-compatible, Anthropic, TensorFold).
  *
  * [[LlmHttpClient]] sends the request and reads the response; a ChatProvider only says where to
  * send it, how to shape the body and messages, and how to read a reply or a stream chunk.
  */
trait ChatProvider:

  def providerName: String

  /** Whether the backend can answer with a streamed body. */
  def supportsStreaming: Boolean = true

  /** Whether a streamed body carries token usage (in its final chunk). */
  def supportsStreamUsage: Boolean = false

  /** The chat endpoint for a configured base URL. */
  def chatUrl(baseUrl: String): String

  /** Authentication headers; a key is sent as a bearer token unless the backend says otherwise. */
  def buildHeaders(apiKey: Option[String]): List[HttpHeader] =
    apiKey.map(_.trim).filter(_.nonEmpty).map(key => RawHeader("Authorization", s"Bearer $key")).toList

  def buildRequestBody(
    model: String,
    messages: Json,
    stream: Boolean,
    jsonMode: Boolean,
    maxTokens: Option[Int],
    params: Map[String, Json]
  ): Json

  /** The answer text of a complete (non-streamed) response. */
  def extractContent(json: Json): Option[String]

  /** The reasoning ("thinking") text of a complete response, if the backend reports one. */
  def extractThinking(json: Json): Option[String] = None

  def extractUsage(json: Json): Option[UsageStats]

  def extractFinishReason(json: Json): Option[String]

  /** One stream chunk as (text, done, usage, thinking). */
  def parseStreamChunk(json: Json): (Option[String], Boolean, Option[UsageStats], Option[String])

  def buildUserMessage(text: String, parts: List[ContentPart]): Json

  def buildMessage(role: String, content: String, parts: List[ContentPart], multimodal: Boolean): Json

  /** Merges the `extraBody` object of `params` into the request body; its keys win. */
  protected def applyExtraBody(body: Json, params: Map[String, Json]): Json =
    params.get("extraBody").filter(_.isObject).fold(body)(extra => body.deepMerge(extra))

  /** Fills the request's `options` object with the `defaultOptions` of `params` for every key
    * the request does not set itself. */
  protected def applyDefaultOptions(request: Json, params: Map[String, Json]): Json =
    params.get("defaultOptions").filter(_.isObject) match
      case None => request
      case Some(defaults) =>
        val current = request.hcursor.downField("options").focus.getOrElse(Json.obj())
        request.deepMerge(Json.obj("options" -> defaults.deepMerge(current)))

object ChatProvider:
  /** The wire format for a backend name as ProviderCatalog writes it ("ollama", "openai",
    * "anthropic", "tensorfold"); any other backend speaks the OpenAI-compatible format. */
  def forBackend(backend: String): ChatProvider = backend match
    case "ollama"     => OllamaProvider
    case "anthropic"  => AnthropicAdapter
    case "tensorfold" => TensorFoldProvider
    case _            => OpenAiProvider
