/*
 * Translates between the app's chat calls and Ollama's chat API. buildRequestBody reads typed
 * settings from the options map, builds the request with a nested options object, adds the format
 * and think flags only when asked, and finishes with applyDefaultOptions. The extract methods and
 * parseStreamChunk read replies, taking text from message.content and message.thinking and token
 * counts from top-level fields. The message builders attach base64 images from content parts.
 */
package unnamed

import io.circe.Json
import io.circe.syntax.*

/**
 * Ollama chat provider.
 *
 * Supported options:
 *   - keepAliveSeconds: Int - How long to keep model loaded (default: 900)
 *   - streamMaxTokens: Int - Max tokens for streaming (default: ProviderLimits.getOllamaStreamMaxTokens)
 *   - temperature: Double - Sampling temperature
 *   - topP: Double - Top-p nucleus sampling
 *   - think: Boolean - Enable reasoning/thinking mode
 */
object OllamaProvider extends ChatProvider:
  private val name = "ollama"

  override def providerName: String = name

  override def chatUrl(baseUrl: String): String =
    s"$baseUrl/api/chat"

  override def buildRequestBody(
    model: String,
    messages: Json,
    stream: Boolean,
    jsonFormat: Boolean,
    maxTokens: Option[Int],
    options: Map[String, Json]
  ): Json =
    // A value of the wrong JSON type fails to decode and falls back to the default, so "30" given
    // as a string yields 900.
    val keepAliveSeconds = options.get("keepAliveSeconds").flatMap(_.as[Int].toOption).getOrElse(900)
    // streamMaxTokens only matters when maxTokens is None, because num_predict takes maxTokens
    // first.
    val streamMaxTokens = options.get("streamMaxTokens").flatMap(_.as[Int].toOption).getOrElse(ProviderLimits.getOllamaStreamMaxTokens)
    val temperature = options.get("temperature").flatMap(_.as[Double].toOption)
    val topP = options.get("topP").flatMap(_.as[Double].toOption)
    val think = options.get("think").flatMap(_.as[Boolean].toOption)

    // Build options object
    val optionsJson = Json.obj("num_predict" -> maxTokens.getOrElse(streamMaxTokens).asJson)
    // Each optional key is merged only when present; with neither temperature nor topP set,
    // options holds just num_predict.
    val optionsWithTemp = temperature.fold(optionsJson)(t => optionsJson.deepMerge(Json.obj("temperature" -> t.asJson)))
    val optionsWithTopP = topP.fold(optionsWithTemp)(p => optionsWithTemp.deepMerge(Json.obj("top_p" -> p.asJson)))

    // keep_alive is sent as a duration string, so 900 becomes "900s".
    var request = Json.obj(
      "model" -> model.asJson,
      "messages" -> messages,
      "stream" -> stream.asJson,
      "keep_alive" -> s"${keepAliveSeconds}s".asJson,
      "options" -> optionsWithTopP
    )

    if jsonFormat then
      request = request.deepMerge(Json.obj("format" -> "json".asJson))

    // think is sent only if the option decoded as a Boolean, so false is sent explicitly while an
    // absent value omits the key.
    think.foreach { t =>
      request = request.deepMerge(Json.obj("think" -> t.asJson))
    }

    applyDefaultOptions(request, options)

  override def extractContent(json: Json): Option[String] =
    // Unlike extractThinking, an empty content string is kept as Some("").
    json.hcursor.downField("message").downField("content").as[String].toOption

  override def extractThinking(json: Json): Option[String] =
    json.hcursor.downField("message").downField("thinking").as[String].toOption.filter(_.nonEmpty)

  override def extractFinishReason(json: Json): Option[String] =
    // An empty done_reason is treated the same as a missing one.
    json.hcursor.downField("done_reason").as[String].toOption.filter(_.nonEmpty)

  override def extractUsage(json: Json): Option[UsageStats] =
    // Always returns Some; absent counts become 0 rather than making usage None.
    Some(
      UsageStats.forModel(
        model = json.hcursor.downField("model").as[String].toOption,
        promptEvalCount = json.hcursor.downField("prompt_eval_count").as[Int].getOrElse(0),
        evalCount = json.hcursor.downField("eval_count").as[Int].getOrElse(0)
      )
    )

  override def parseStreamChunk(json: Json): (Option[String], Boolean, Option[UsageStats], Option[String]) =
    val cursor = json.hcursor.downField("message")
    val content = cursor.downField("content").as[String].toOption.filter(_.nonEmpty)
    val thinking = cursor.downField("thinking").as[String].toOption.filter(_.nonEmpty)
    // A chunk without a done field counts as not finished, so it carries no usage.
    val done = json.hcursor.downField("done").as[Boolean].getOrElse(false)
    val usage = if done then
      Some(
        UsageStats.forModel(
          model = json.hcursor.downField("model").as[String].toOption,
          promptEvalCount = json.hcursor.downField("prompt_eval_count").as[Int].getOrElse(0),
          evalCount = json.hcursor.downField("eval_count").as[Int].getOrElse(0)
        )
      )
    else None
    (content, done, usage, thinking)

  override def buildUserMessage(text: String, parts: List[ContentPart]): Json =
    // Parts that yield no base64 add nothing, and the images key is left out when the list is
    // empty.
    val images = parts.flatMap(p => ContentEncoder.extractBase64(p))
    val message = Json.obj("role" -> "user".asJson, "content" -> text.asJson)
    if images.nonEmpty then
      message.deepMerge(Json.obj("images" -> Json.arr(images.map(_.asJson)*)))
    else message

  override def buildMessage(role: String, content: String, parts: List[ContentPart], withImages: Boolean): Json =
    // When withImages is false, parts are ignored entirely.
    if withImages then
      val images = parts.flatMap(p => ContentEncoder.extractBase64(p))
      val message = Json.obj("role" -> role.asJson, "content" -> content.asJson)
      if images.nonEmpty then
        message.deepMerge(Json.obj("images" -> Json.arr(images.map(_.asJson)*)))
      else message
    else
      Json.obj("role" -> role.asJson, "content" -> content.asJson)
