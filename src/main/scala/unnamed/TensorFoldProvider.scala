/*
 * Sends chat completions to an OpenAI-compatible endpoint by normalizing the base URL to a /v1
 * chat path and assembling the JSON request body. Response parsing, usage, finish reasons and
 * message building are passed unchanged to OpenAiProvider. A 400 response whose body mentions a
 * capacity marker is classed as a capacity error.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json

import scala.collection.immutable.Map

object TensorFoldProvider extends LazyLogging with ChatProvider:
  private val name = "tensorfold"
  private val CapacityMarkers = List("kv pool", "kv cache", "cannot fit", "capacity", "admission")

  override def providerName: String = name
  override def supportsStreaming: Boolean = true

  def chatUrl(baseUrl: String): String =
    // For example, host/v1 stays as is, host/v1/models is cut back to host/v1, and a bare host
    // gets /v1 appended.
    val base = if baseUrl.endsWith("/v1") then baseUrl
    else if baseUrl.contains("/v1/") then baseUrl.split("/v1/")(0) + "/v1"
    else s"$baseUrl/v1"
    s"$base/chat/completions"

  def buildRequestBody(
    model: String,
    messages: Json,
    stream: Boolean,
    usesStdinPrompt: Boolean,
    maxTokens: Option[Int],
    settings: Map[String, Json]
  ): Json =
    var body = Json.obj(
      "model" -> Json.fromString(model),
      "messages" -> messages,
      "stream" -> Json.fromBoolean(stream)
    )
    // Optional fields appear only when set; a temperature or topP setting that does not decode as
    // a Double is dropped without notice.
    maxTokens.foreach { mt => body = body.deepMerge(Json.obj("max_tokens" -> Json.fromInt(mt))) }
    settings.get("temperature").flatMap(_.as[Double].toOption).foreach { t =>
      body = body.deepMerge(Json.obj("temperature" -> Json.fromDoubleOrNull(t)))
    }
    settings.get("topP").flatMap(_.as[Double].toOption).foreach { tp =>
      body = body.deepMerge(Json.obj("top_p" -> Json.fromDoubleOrNull(tp)))
    }
    if stream then
      // Asks the server to include usage in the stream so that parseStreamChunk can return
      // UsageStats.
      body = body.deepMerge(Json.obj("stream_options" -> Json.obj("include_usage" -> Json.fromBoolean(true))))
    logger.debug(s"TensorFold request built - stream=$stream, maxTokens=$maxTokens")
    body

  def isCapacityError(statusCode: Int, responseBody: String): Boolean =
    // Only status 400 qualifies, and markers match case-insensitively as substrings, so a body
    // containing "KV Cache full" counts.
    statusCode == 400 && {
      val lower = responseBody.toLowerCase
      CapacityMarkers.exists(lower.contains)
    }

  def extractContent(json: Json): Option[String] =
    OpenAiProvider.extractContent(json)

  override def extractThinking(json: Json): Option[String] =
    OpenAiProvider.extractThinking(json)

  def extractUsage(json: Json): Option[UsageStats] =
    OpenAiProvider.extractUsage(json)

  def parseStreamChunk(json: Json): (Option[String], Boolean, Option[UsageStats], Option[String]) =
    OpenAiProvider.parseStreamChunk(json)

  def extractFinishReason(json: Json): Option[String] =
    OpenAiProvider.finishReason(json)

  def buildUserMessage(model: String, messages: List[ContentPart]): Json =
    OpenAiProvider.buildUserMessage(model, messages)

  def buildMessage(model: String, prompt: String, messages: List[ContentPart], tools: Boolean): Json =
    OpenAiProvider.buildMessage(model, prompt, messages, tools)
