/*
 * Adapts the generic chat-provider interface to the Anthropic messages API. It resolves the
 * endpoint URL and headers, then turns role-tagged messages and parameters into a request body
 * with system text lifted out of the message list. It reads text, thinking, usage and stop reasons
 * back from full responses and from streamed event chunks. The message builders shape messages,
 * with images as base64 source blocks, before they are passed to buildRequestBody as
 * processedMessages. The object keeps no mutable state.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import ContentPart.{ImageFilePart, ImagePart, TextPart}

/** Anthropic adapter for [[ChatProvider]].
  *
  * - Uses the `/v1/messages` endpoint
  * - Images use `{"type":"image","source":{"type":"base64",...}}` format
  * - System messages hoisted to top-level `system` field (not in messages array)
  * - `max_tokens` is always sent
  * - Sends the `anthropic-version` header
  * - Response: `content[].text` / `content[].thinking` (split text and thinking)
  * - Usage fields: `input_tokens` / `output_tokens`
  */
object AnthropicAdapter extends LazyLogging with ChatProvider:

  private val name       = "anthropic"
  /**
   * Sent on every request by buildHeaders, whether or not an API key is present.
   */
  private val ApiVersion = "2023-06-01"

  // ---- ChatProvider overrides -----------------------------------------------

  override def providerName: String  = name
  override def supportsStreaming: Boolean = true
  
  /**
   * Normalises the base to end in /v1 before appending /messages: "x" becomes "x/v1/messages",
   * "x/v1" becomes "x/v1/messages", and "x/v1/chat" keeps only the part before "/v1/", giving
   * "x/v1/messages".
   */
  override def chatUrl(base: String): String =
    val versionedBase =
      if base.endsWith("/v1") then base
      else if base.contains("/v1/") then base.split("/v1/")(0) + "/v1"
      else base + "/v1"
    versionedBase + "/messages"

  override def buildHeaders(apiKey: Option[String]): List[HttpHeader] =
    val versionHeader = RawHeader("anthropic-version", ApiVersion)
    // Without a key only the version header is sent; with one, x-api-key comes first.
    apiKey.fold(List(versionHeader))(key =>
      List(RawHeader("x-api-key", key), versionHeader)
    )

  override def buildRequestBody(
      model: String,
      processedMessages: Json,
      stream: Boolean,
      useSimpleFormat: Boolean,
      maxTokensOverride: Option[Int],
      params: Map[String, Json]
  ): Json =
    // A non-array messages value yields no messages and no system text rather than an error.
    val msgs = processedMessages.asArray.getOrElse(Vector.empty)

    // Only system messages whose content is a string contribute; contents "A" and "B" join as "A",
    // a blank line, then "B". System messages with array content are dropped.
    val systemText =
      msgs
        .filter(_.hcursor.get[String]("role").toOption.contains("system"))
        .flatMap(_.hcursor.get[String]("content").toOption)
        .mkString("\n\n")

    val userMsgs = msgs.filterNot(_.hcursor.get[String]("role").toOption.contains("system"))

    // Precedence is the explicit override, then an integer streamMaxTokens param, then the
    // provider fallback; max_tokens is therefore always set.
    val maxTokens = maxTokensOverride.getOrElse {
      params.get("streamMaxTokens").flatMap(_.as[Int].toOption).getOrElse(
        ProviderLimits.getFallbackStreamMaxTokens
      )
    }

    val base = Json.obj(
      "model"      -> Json.fromString(model),
      "messages"   -> Json.arr(userMsgs*),
      "max_tokens" -> Json.fromInt(maxTokens),
      "stream"     -> Json.fromBoolean(stream)
    )

    // The system key is added only when some system text exists, so an empty system string is
    // never sent.
    val withSystem =
      if systemText.nonEmpty then base.deepMerge(Json.obj("system" -> Json.fromString(systemText)))
      else base

    // Temperature and topP are copied only when they decode as numbers, and topP is renamed to
    // top_p; fromDoubleOrNull writes null for NaN or infinite values.
    val withTemp = params
      .get("temperature")
      .flatMap(_.as[Double].toOption)
      .fold(withSystem)(v => withSystem.deepMerge(Json.obj("temperature" -> Json.fromDoubleOrNull(v))))

    val result = params
      .get("topP")
      .flatMap(_.as[Double].toOption)
      .fold(withTemp)(v => withTemp.deepMerge(Json.obj("top_p" -> Json.fromDoubleOrNull(v))))

    logger.debug(
      "Anthropic request built - systemHoisted={}, maxTokens={}",
      systemText.nonEmpty,
      maxTokens
    )
    result

  override def extractContent(json: Json): Option[String] =
    // Text blocks are concatenated in array order with no separator; blocks of any other type are
    // skipped.
    val fromContent = json.hcursor
      .downField("content")
      .focus
      .flatMap(_.asArray)
      .getOrElse(Vector.empty)
      .filter(_.hcursor.get[String]("type").toOption.contains("text"))
      .flatMap(_.hcursor.get[String]("text").toOption)
      .mkString

    // Falls back to thinking text when there are no text blocks or all of them are empty.
    if fromContent.nonEmpty then Some(fromContent)
    else extractThinking(json) // fallback: thinking content when there is no text block

  override def extractThinking(json: Json): Option[String] =
    val blocks = json.hcursor
      .downField("content")
      .focus
      .flatMap(_.asArray)
      .getOrElse(Vector.empty)
      .filter(_.hcursor.get[String]("type").toOption.contains("thinking"))
      .flatMap(_.hcursor.get[String]("thinking").toOption)
      .mkString
    if blocks.nonEmpty then Some(blocks) else None

  override def extractUsage(json: Json): Option[UsageStats] =
    val usageCursor  = json.hcursor.downField("usage")
    val inputTokens  = usageCursor.downField("input_tokens").as[Int].toOption
    val outputTokens = usageCursor.downField("output_tokens").as[Int].toOption
    val model        = json.hcursor.downField("model").as[String].toOption
    (inputTokens, outputTokens) match
      case (None, None) => None
      case _ =>
        Some(UsageStats.forModel(
          model = model,
          promptEvalCount = inputTokens.getOrElse(0),
          evalCount = outputTokens.getOrElse(0)
        ))

  override def extractFinishReason(json: Json): Option[String] =
    val cursor = json.hcursor
    // Only message_delta events carry a stop reason here; other events, and an empty reason, give
    // None.
    if cursor.get[String]("type").toOption.contains("message_delta") then
      cursor.downField("delta").get[String]("stop_reason").toOption.filter(_.nonEmpty).map { r =>
        // Reasons are translated, for example max_tokens to length and end_turn to stop;
        // unrecognised values pass through unchanged.
        val mapped = r match
          case "tool_use"      => "tool_calls"
          case "max_tokens"    => "length"
          case "stop_sequence" => "stop_sequence"
          case "end_turn"      => "stop"
          case other           => other
        logger.debug("Anthropic stream terminal message_delta - stop_reason '{}' mapped to '{}'", r, mapped)
        mapped
      }
    else None

  /**
   * The tuple is (text delta, stream finished, usage, thinking delta).
   */
  override def parseStreamChunk(
      parsed: Json
  ): (Option[String], Boolean, Option[UsageStats], Option[String]) =
    val cursor    = parsed.hcursor
    val eventType = cursor.get[String]("type").toOption.getOrElse("")

    eventType match
      // Both message_stop and message_delta mark the stream finished; message_delta also carries
      // usage, built without a model name.
      case "message_stop" => (None, true, None, None)

      case "message_delta" =>
        val usageCursor   = cursor.downField("usage")
        val inputTokens   = usageCursor.downField("input_tokens").as[Int].toOption
        val outputTokens  = usageCursor.downField("output_tokens").as[Int].toOption
        val usage = (inputTokens, outputTokens) match
          case (None, None) => None
          case _ =>
            Some(UsageStats.forModel(
              model = None,
              promptEvalCount = inputTokens.getOrElse(0),
              evalCount = outputTokens.getOrElse(0)
            ))
        (None, true, usage, None)

      case "content_block_delta" =>
        val delta     = cursor.downField("delta")
        val deltaType = delta.get[String]("type").toOption.getOrElse("")
        deltaType match
          case "text_delta" =>
            // An empty text delta becomes None, so callers receive no empty chunk.
            val text = delta.get[String]("text").toOption.filter(_.nonEmpty)
            (text, false, None, None)

          case "thinking_delta" =>
            // Anthropic sends thinking content as a dedicated delta type
            val thinking = delta.get[String]("thinking").toOption.filter(_.nonEmpty)
            thinking.foreach(t => logger.debug("Thinking arrived via thinking_delta ({} chars)", t.length))
            (None, false, None, thinking)

          case _ =>
            (None, false, None, None)

      // Any other event type yields an empty tuple that does not end the stream.
      case _ =>
        (None, false, None, None)

  /**
   * The text block always comes first, even when the text is empty, followed by one block per
   * image part in order.
   */
  override def buildUserMessage(text: String, imageParts: List[ContentPart]): Json =
    def textBlock(t: String) = Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(t))
    def imgBlock(mediaType: String, b64: String) = Json.obj(
      "type"   -> Json.fromString("image"),
      "source" -> Json.obj(
        "type"       -> Json.fromString("base64"),
        "media_type" -> Json.fromString(mediaType),
        "data"       -> Json.fromString(b64)
      )
    )
    def toBlock(part: ContentPart): Json = part match
      case tp: TextPart     => textBlock(tp.text)
      case ip: ImagePart    =>
        val idx       = ip.dataUri.indexOf(',')
        // For "data:image/jpeg;base64,AAAA" the comma splits the header from the data; stripping
        // "data:" and cutting at ';' gives media type image/jpeg and data "AAAA". With no comma,
        // or an empty media type, image/png is used and, without a comma, the whole string is
        // treated as base64.
        val mediaType = if idx >= 0 then ip.dataUri.substring(0, idx).stripPrefix("data:").takeWhile(_ != ';').nonEmpty match
          case true  => ip.dataUri.substring(0, idx).stripPrefix("data:").takeWhile(_ != ';')
          case false => "image/png"
        else "image/png"
        val b64 = if idx >= 0 then ip.dataUri.substring(idx + 1) else ip.dataUri
        imgBlock(mediaType, b64)
      case fp: ImageFilePart =>
        // When the file yields no base64 data, a text block naming the path takes the image's
        // place, so the message is still built.
        ContentEncoder.extractBase64(fp) match
          case Some(b64) => imgBlock(fp.mediaType, b64)
          case None      => textBlock(s"[Image file not found: ${fp.path}]")
    val contentArr = Json.arr((textBlock(text) +: imageParts.map(toBlock))*)
    Json.obj("role" -> Json.fromString("user"), "content" -> contentArr)

  /** Build a role-tagged message with optional images. */
  override def buildMessage(role: String, text: String, images: List[ContentPart], useSimpleFormat: Boolean): Json =
    // When useSimpleFormat is false, content is a plain string and the images are ignored; only
    // when it is true are text and image blocks built as in buildUserMessage.
    if !useSimpleFormat then
      Json.obj("role" -> Json.fromString(role), "content" -> Json.fromString(text))
    else
      def textBlock(t: String) = Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(t))
      def imgBlock(mediaType: String, b64: String) = Json.obj(
        "type"   -> Json.fromString("image"),
        "source" -> Json.obj(
          "type"       -> Json.fromString("base64"),
          "media_type" -> Json.fromString(mediaType),
          "data"       -> Json.fromString(b64)
        )
      )
      def toBlock(part: ContentPart): Json = part match
        case tp: TextPart      => textBlock(tp.text)
        case ip: ImagePart     =>
          val idx       = ip.dataUri.indexOf(',')
          val mediaType = if idx >= 0 then ip.dataUri.substring(0, idx).stripPrefix("data:").takeWhile(_ != ';').nonEmpty match
            case true  => ip.dataUri.substring(0, idx).stripPrefix("data:").takeWhile(_ != ';')
            case false => "image/png"
          else "image/png"
          val b64 = if idx >= 0 then ip.dataUri.substring(idx + 1) else ip.dataUri
          imgBlock(mediaType, b64)
        case fp: ImageFilePart =>
          ContentEncoder.extractBase64(fp) match
            case Some(b64) => imgBlock(fp.mediaType, b64)
            case None      => textBlock(s"[Image file not found: ${fp.path}]")
      Json.obj("role" -> Json.fromString(role), "content" -> Json.arr((textBlock(text) +: images.map(toBlock))*))
