/*
 * Adapts the chat provider interface to OpenAI-style chat completion endpoints: it derives
 * endpoint URLs from a base URL, assembles request bodies and message objects, and reads content,
 * reasoning text, finish reasons and token usage from responses. Request bodies are built by
 * successive deep merges, so a later step overrides an earlier key of the same name. The content,
 * thinking and finish-reason readers look only at the first element of choices, and stream chunks
 * are read the same way from its delta.
 */
package unnamed

import io.circe._
import com.typesafe.scalalogging.LazyLogging

/** OpenAI-compatible chat provider. */
object OpenAiProvider extends ChatProvider with LazyLogging:
  val providerName = "openai"
  override def supportsStreamUsage = true

  private val ReasoningFieldNames: List[String] = List("reasoning_content", "reasoning", "thinking")

  private def normalizeBaseUrl(baseUrl: String): String =
    if baseUrl.endsWith("/v1") then baseUrl
    else if baseUrl.contains("/v1/") then baseUrl.split("/v1/")(0) + "/v1"
    else baseUrl + "/v1"

  def chatUrl(baseUrl: String): String =
    normalizeBaseUrl(baseUrl) + "/chat/completions"

  def modelsUrl(baseUrl: String): String =
    normalizeBaseUrl(baseUrl) + "/models"

  def buildRequestBody(
      model: String, messages: Json, stream: Boolean,
      jsonMode: Boolean, maxTokens: Option[Int],
      params: Map[String, Json]
  ): Json =
    // Merge order matters: extra body parameters can override model, temperature, top_p and the
    // think flags, while response_format and stream_options are merged after them and so always
    // win.
    var body = Json.obj(
      "model"    -> Json.fromString(model),
      "messages" -> messages,
      "stream"   -> Json.fromBoolean(stream)
    )
    maxTokens.foreach { n => body = body.deepMerge(Json.obj("max_tokens" -> Json.fromInt(n))) }
    // Temperature and topP are sent only when the parameter decodes as a Double; otherwise the key
    // is left out.
    params.get("temperature").flatMap(_.as[Double].toOption).foreach { t =>
      body = body.deepMerge(Json.obj("temperature" -> Json.fromDoubleOrNull(t)))
    }
    params.get("topP").flatMap(_.as[Double].toOption).foreach { p =>
      body = body.deepMerge(Json.obj("top_p" -> Json.fromDoubleOrNull(p)))
    }
    // An explicit think flag is sent both as top-level enable_thinking and as
    // chat_template_kwargs.enable_thinking, before any extra body parameters are applied.
    params.get("think").flatMap(_.as[Boolean].toOption).foreach { b =>
      logger.debug("Applying explicit think={} via enable_thinking and chat_template_kwargs.enable_thinking", b)
      body = body.deepMerge(
        Json.obj(
          "enable_thinking"      -> Json.fromBoolean(b),
          "chat_template_kwargs" -> Json.obj("enable_thinking" -> Json.fromBoolean(b))
        )
      )
    }
    body = applyExtraBody(body, params)
    if (jsonMode) {
      body = body.deepMerge(Json.obj("response_format" -> Json.obj("type" -> Json.fromString("json_object"))))
    }
    if (stream) {
      // Asking for usage in the stream makes the server send a usage chunk, which parseStreamChunk
      // treats as the end of the stream.
      body = body.deepMerge(Json.obj("stream_options" -> Json.obj("include_usage" -> Json.fromBoolean(true))))
    }
    body

  def buildUserMessage(text: String, parts: List[ContentPart]): Json =
    val textPart = Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(text))
    val content  = parts.map(ContentEncoder.toJson)
    // The text part always comes first, even when the text is empty, followed by the encoded parts
    // in their given order.
    Json.obj("role" -> Json.fromString("user"), "content" -> Json.arr((textPart +: content)*))

  def buildMessage(role: String, content: String, parts: List[ContentPart], multimodal: Boolean): Json =
    // In multimodal mode the content string is ignored and only the encoded parts are sent.
    if multimodal then
      Json.obj("role" -> Json.fromString(role), "content" -> Json.arr(parts.map(ContentEncoder.toJson)*))
    else
      Json.obj("role" -> Json.fromString(role), "content" -> Json.fromString(content))

  /** Reads the `text` field of a reasoning_details element. */
  private def extractTextField(c: io.circe.HCursor): Option[String] =
    c.get[String]("text").toOption

  private def reasoningDetails(c: io.circe.ACursor): Option[(String, String)] =
    c.downField("reasoning_details").focus
      .flatMap { json =>
        // A non-array value is wrapped as a single element. Each element prefers thinking over
        // text, empty pieces are dropped, and the rest are joined with no separator, so
        // [{"thinking":"a"},{"text":"b"}] gives "ab".
        val parts = json.asArray.getOrElse(Vector(json)).flatMap { el =>
          val cursor = el.hcursor
          cursor.get[String]("thinking").toOption.orElse(extractTextField(cursor)).filter(_.nonEmpty)
        }
        if parts.nonEmpty then Some(parts.mkString) else None
      }
      .map(s => ("reasoning_details", s))

  /**
   * Reasoning text may arrive in one of several fields:
   *   reasoning_content, reasoning, thinking — plain strings, checked in this order
   *   reasoning_details — a single value or an array, each part carrying thinking or text
   */
  private def reasoningFromCursor(c: io.circe.ACursor): Option[String] =
    // The first listed field holding a non-empty string wins. reasoning_details is consulted only
    // when none of them does.
    ReasoningFieldNames
      .flatMap(f => c.downField(f).as[String].toOption.filter(_.nonEmpty).map(s => (f, s)))
      .headOption
      .orElse(reasoningDetails(c))
      .map { case (f, s) => logger.debug("Thinking arrived via field '{}' ({} chars)", f, s.length); s }

  override def extractThinking(json: Json): Option[String] =
    reasoningFromCursor(
      json.hcursor
        .downField("choices")
        .downArray
        .downField("message")
    )

  def extractContent(json: Json): Option[String] =
    val msg        = json.hcursor.downField("choices").downArray.downField("message")
    val contentVal = msg.downField("content").as[String].toOption.filter(_.nonEmpty)
    // When content is missing or empty, the reasoning text is returned instead, so callers cannot
    // tell which of the two they received.
    contentVal.orElse(reasoningFromCursor(msg))

  override def extractFinishReason(json: Json): Option[String] =
    // A JSON null fails to decode as a String and gives None, and the filter also drops the
    // literal string "null".
    json.hcursor.downField("choices").downArray.downField("finish_reason").as[String].toOption.filter(_ != "null")

  def finishReason(json: Json): Option[String] =
    extractFinishReason(json)

  private val DefaultPromptTokens     = 0
  private val DefaultCompletionTokens = 0
  private val FallbackPromptTokens     = 0
  private val FallbackCompletionTokens = 0

  def extractUsage(json: Json): Option[UsageStats] =
    val c = json.hcursor.downField("usage")
    val pt = c.downField("prompt_tokens").as[Int].toOption
    val ct = c.downField("completion_tokens").as[Int].toOption
    val model = json.hcursor.downField("model").as[String].toOption
    // Usage is reported when at least one count is present, and a missing count becomes 0:
    // {"usage":{"prompt_tokens":12}} gives forModel(model, 12, 0).
    if pt.isDefined || ct.isDefined then Some(UsageStats.forModel(model, pt.getOrElse(DefaultPromptTokens), ct.getOrElse(DefaultCompletionTokens)))
    else None

  def parseStreamChunk(json: Json): (Option[String], Boolean, Option[UsageStats], Option[String]) =
    val usageC    = json.hcursor.downField("usage")
    val hasUsage  = usageC.downField("prompt_tokens").as[Int].toOption.isDefined
    val deltaC    = json.hcursor.downField("choices").downArray.downField("delta")
    val content   = deltaC.downField("content").as[String].toOption.filter(_.nonEmpty)
    val reasoning = reasoningFromCursor(deltaC)
    // A chunk with a finish reason and no usage ends the stream, and so does a usage chunk; a
    // delta chunk without either keeps it open.
    val done      = extractFinishReason(json).isDefined && !hasUsage
    val stats     =
      if hasUsage then
        val pt    = usageC.downField("prompt_tokens").as[Int].getOrElse(FallbackPromptTokens)
        val ct    = usageC.downField("completion_tokens").as[Int].getOrElse(FallbackCompletionTokens)
        val model = json.hcursor.downField("model").as[String].toOption
        Some(UsageStats.forModel(model, pt, ct))
      else None
    (content, done || hasUsage, stats, reasoning)
