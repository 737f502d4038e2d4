/*
 * Serves the Ollama, OpenAI-compatible and Anthropic HTTP endpoints from one JDK HttpServer
 * without running any model. handle routes each request by method and path, and body endpoints
 * pass through withBody, which parses the JSON (a blank body counts as {}). The chat handlers
 * build an Answers.Turn through reply, and the embedding handlers call Embeddings; each writes one
 * JSON object or a list of lines sent by streamLines. The model list is a ConcurrentHashMap seeded
 * from stubs.models, grown by pull and touch and shrunk by delete, and one shared counter numbers
 * the OpenAI and Anthropic response ids.
 */
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.{Json, JsonObject}
import io.circe.parser.parse

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.{ByteBuffer, ByteOrder}
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.{ConcurrentHashMap, Executors, ThreadFactory}
import java.util.concurrent.atomic.AtomicLong
import scala.jdk.CollectionConverters.*

/** STAND-IN for the LLM servers the agent talks to: Ollama, OpenAI-compatible servers
  * (OpenAI, LM Studio, vLLM, TensorFold) and the Anthropic Messages API. No model runs here.
  *
  * One JDK HttpServer speaks the request and response shapes of those APIs as the agent's
  * clients call them (OllamaClient, OllamaProvider, OpenAiProvider, TensorFoldProvider,
  * AnthropicAdapter, LlmHttpClient, OpenAiCompatibleModelLister, RemoteModelProvider,
  * OllamaEmbeddingClient, OpenAiEmbeddingClient):
  *
  *   - Ollama: GET /api/tags, GET /api/version, POST /api/show, POST /api/pull (progress lines,
  *     then the model is listed), DELETE /api/delete, POST /api/chat (NDJSON stream or one
  *     object), POST /api/embed and /api/embeddings.
  *   - OpenAI-compatible: GET /v1/models, POST /v1/chat/completions (SSE `data:` lines ending in
  *     `data: [DONE]`, or one object), POST /v1/embeddings.
  *   - Anthropic: POST /v1/messages (SSE events message_start ... message_stop, or one object);
  *     GET /v1/models lists the models in both shapes.
  *
  * Answers are computed from each request by [[Answers]] (replies from the last user message,
  * decisions in the reasoning loop's JSON format) and [[Embeddings]] (hashed-token vectors);
  * token counts are word counts. Start it with `main` (port from the first argument or
  * `-Dstubs.model.port`, default 11434) or in-process with [[ModelServer.start]].
  *
  * System properties: `stubs.host` (bind address, default 127.0.0.1), `stubs.models`
  * (comma-separated models present from the start; pulls add more), `stubs.chunk.delay.ms`
  * (pause between streamed chunks, default 5), `stubs.pull.fail` (a regex: pulls of matching
  * names end in an error line).
  */
final class ModelServer private (server: HttpServer, val host: String):

  def port: Int = server.getAddress.getPort

  def baseUrl: String = s"http://$host:$port"

  def stop(): Unit = server.stop(0)

object ModelServer:

  def main(args: Array[String]): Unit =
    val port = args.headOption.map(_.toInt).getOrElse(Integer.getInteger("stubs.model.port", 11434).intValue)
    val server = start(port)
    println(s"Stand-in model server (Ollama / OpenAI-compatible / Anthropic) listening on ${server.baseUrl}")
    // The server runs on its own threads; main stays until the process is stopped.
    Thread.currentThread().join()

  /** Starts a server; port 0 picks a free one (read it back from `port`). */
  def start(port: Int = 0, host: String = System.getProperty("stubs.host", "127.0.0.1")): ModelServer =
    val server = HttpServer.create(new InetSocketAddress(host, port), 0)
    val api = new Api(System.getProperty("stubs.models", "").split(",").map(_.trim).filter(_.nonEmpty).toList)
    server.createContext("/", exchange => api.handle(exchange))
    server.setExecutor(Executors.newCachedThreadPool(daemonThreads))
    server.start()
    new ModelServer(server, host)

  private val daemonThreads: ThreadFactory = r =>
    val t = new Thread(r, "stub-model-server")
    t.setDaemon(true)
    t

  /** A model the server holds. */
  private final case class Model(name: String, size: Long, digest: String, modifiedAt: String, embedding: Boolean)

  private final class Api(preinstalled: List[String]):
    private val models = new ConcurrentHashMap[String, Model]()
    private val ids = new AtomicLong(0)
    private val chunkDelayMs = java.lang.Long.getLong("stubs.chunk.delay.ms", 5L).longValue
    private val pullFail = Option(System.getProperty("stubs.pull.fail")).filter(_.nonEmpty).map(_.r)

    preinstalled.foreach(n => models.put(withTag(n), model(n)))

    /**
     * No authorization header is read, so any API key or none is accepted, whereas OpenAI and
     * Anthropic answer a missing or wrong key with 401.
     */
    def handle(ex: HttpExchange): Unit =
      try
        val path = ex.getRequestURI.getPath.stripSuffix("/")
        val method = ex.getRequestMethod.toUpperCase
        (method, path) match
          case ("GET" | "HEAD", "")               => text(ex, 200, "Ollama is running")
          // A fixed version string, where a real Ollama reports its own release.
          case ("GET", "/api/version")            => json(ex, 200, Json.obj("version" -> Json.fromString("0.0.0-stand-in")))
          case ("GET", "/api/tags")               => json(ex, 200, tags)
          case ("POST", "/api/show")              => withBody(ex)(show(ex, _))
          case ("POST", "/api/pull")              => withBody(ex)(pull(ex, _))
          case ("DELETE", "/api/delete")          => withBody(ex)(delete(ex, _))
          case ("POST", "/api/chat")              => withBody(ex)(ollamaChat(ex, _))
          case ("POST", "/api/embed")             => withBody(ex)(ollamaEmbed(ex, _))
          case ("POST", "/api/embeddings")        => withBody(ex)(ollamaLegacyEmbed(ex, _))
          case ("GET", p) if p.endsWith("/v1/models")                 => json(ex, 200, v1Models)
          case ("POST", p) if p.endsWith("/v1/chat/completions")      => withBody(ex)(openAiChat(ex, _))
          case ("POST", p) if p.endsWith("/v1/embeddings")            => withBody(ex)(openAiEmbed(ex, _))
          case ("POST", p) if p.endsWith("/v1/messages")              => withBody(ex)(anthropic(ex, _))
          // Every error here is a flat {"error": message} for all three APIs, whereas Anthropic
          // wraps errors as {"type":"error","error":{...}} and OpenAI as
          // {"error":{"message":...}}.
          case _ => json(ex, 404, Json.obj("error" -> Json.fromString(s"no such endpoint: $method $path")))
      catch
        case e: Exception =>
          try json(ex, 500, Json.obj("error" -> Json.fromString(String.valueOf(e.getMessage))))
          catch case _: Exception => ()
      finally ex.close()

    // ── models ───────────────────────────────────────────────────────────────

    private def withTag(name: String): String = if name.contains(":") then name else s"$name:latest"

    private def sha256(s: String): String =
      MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)).map(b => f"${b & 0xff}%02x").mkString

    private def isEmbeddingModel(name: String): Boolean =
      val n = name.toLowerCase
      n.contains("embed") || n.contains("minilm") || n.contains("bge")

    /** A model record derived from its name: the size and digest are fixed by the name. */
    private def model(name: String, tagged: Boolean = true): Model =
      val digest = sha256(withTag(name))
      // Nothing is downloaded. The size is 100 MiB plus the first 8 hex digits of the digest taken
      // modulo 4 GiB, so a name always gets the same size and digest, unlike a real Ollama, whose
      // figures come from the registry's layers.
      val size = 100L * 1024 * 1024 + (java.lang.Long.parseLong(digest.take(8), 16) % (4L * 1024 * 1024 * 1024))
      Model(if tagged then withTag(name) else name, size, digest, Instant.now().toString, isEmbeddingModel(name))

    /** Models named in OpenAI-compatible and Anthropic requests are loaded on demand, as a local
      * OpenAI-compatible server does; they are listed under the name given. */
    private def touch(name: String): Unit =
      // Any model name is accepted and added here, where OpenAI and Anthropic answer an unknown
      // model with 404.
      if name.nonEmpty then models.putIfAbsent(withTag(name), model(name, tagged = false)): Unit

    private def sorted: List[Model] = models.values().asScala.toList.sortBy(_.name)

    private def details(m: Model): Json = Json.obj(
      "format" -> Json.fromString("gguf"),
      "family" -> Json.fromString(if m.embedding then "bert" else "stand-in"),
      "parameter_size" -> Json.fromString(f"${m.size / 1.0e9 * 2}%.1fB"),
      "quantization_level" -> Json.fromString("Q4_K_M")
    )

    private def tags: Json = Json.obj("models" -> Json.arr(sorted.map { m =>
      Json.obj(
        "name" -> Json.fromString(m.name),
        "model" -> Json.fromString(m.name),
        "modified_at" -> Json.fromString(m.modifiedAt),
        "size" -> Json.fromLong(m.size),
        "digest" -> Json.fromString(m.digest),
        "details" -> details(m)
      )
    }*))

    private def v1Models: Json = Json.obj(
      "object" -> Json.fromString("list"),
      "data" -> Json.arr(sorted.map { m =>
        val created = Instant.parse(m.modifiedAt)
        Json.obj(
          "id" -> Json.fromString(m.name),
          "object" -> Json.fromString("model"),
          "type" -> Json.fromString("model"),
          "created" -> Json.fromLong(created.getEpochSecond),
          "created_at" -> Json.fromString(m.modifiedAt),
          "display_name" -> Json.fromString(m.name),
          "owned_by" -> Json.fromString("stand-in")
        )
      }*),
      "has_more" -> Json.False
    )

    private def nameOf(body: Json): String =
      body.hcursor.get[String]("model").orElse(body.hcursor.get[String]("name")).getOrElse("")

    private def show(ex: HttpExchange, body: Json): Unit =
      Option(models.get(withTag(nameOf(body)))) match
        case None => json(ex, 404, Json.obj("error" -> Json.fromString(s"model '${nameOf(body)}' not found")))
        case Some(m) =>
          val ctx = if m.embedding then 2048 else 8192
          json(ex, 200, Json.obj(
            "modelfile" -> Json.fromString(s"FROM ${m.name}"),
            "parameters" -> Json.fromString(s"num_ctx $ctx"),
            "template" -> Json.fromString("{{ .Prompt }}"),
            "details" -> details(m),
            "model_info" -> Json.obj(
              "general.architecture" -> Json.fromString("stand-in"),
              "stand-in.context_length" -> Json.fromInt(ctx),
              "stand-in.embedding_length" -> Json.fromInt(Embeddings.dimensionOf(m.name))
            ),
            "capabilities" -> Json.arr(Json.fromString(if m.embedding then "embedding" else "completion")),
            "modified_at" -> Json.fromString(m.modifiedAt)
          ))

    private def delete(ex: HttpExchange, body: Json): Unit =
      if models.remove(withTag(nameOf(body))) != null then text(ex, 200, "")
      else json(ex, 404, Json.obj("error" -> Json.fromString(s"model '${nameOf(body)}' not found")))

    /** Reports a download in steps, then lists the model. */
    private def pull(ex: HttpExchange, body: Json): Unit =
      val name = nameOf(body)
      val stream = body.hcursor.get[Boolean]("stream").getOrElse(true)
      if name.isEmpty then json(ex, 400, Json.obj("error" -> Json.fromString("invalid model name")))
      else
        val m = model(name)
        val failing = pullFail.exists(_.findFirstIn(name).isDefined)
        val layer = s"sha256:${m.digest}"
        val steps = 5
        val progress =
          List(Json.obj("status" -> Json.fromString("pulling manifest"))) ++
            (if failing then List(Json.obj("error" -> Json.fromString(s"pull model manifest: file does not exist for $name")))
             else
               (0 to steps).toList.map { i =>
                 Json.obj(
                   "status" -> Json.fromString(s"pulling ${m.digest.take(12)}"),
                   "digest" -> Json.fromString(layer),
                   "total" -> Json.fromLong(m.size),
                   "completed" -> Json.fromLong(m.size * i / steps)
                 )
               } ++ List("verifying sha256 digest", "writing manifest", "success").map(s => Json.obj("status" -> Json.fromString(s))))
        if !failing then models.put(m.name, m)
        if stream then
          streamLines(ex, "application/x-ndjson", progress.map(_.noSpaces + "\n"))
        else if failing then json(ex, 500, progress.last)
        else json(ex, 200, Json.obj("status" -> Json.fromString("success")))

    // ── chat ─────────────────────────────────────────────────────────────────

    /** The text of a message content: a string, or the text parts of an array. */
    private def textOf(content: Json): String =
      content.asString.getOrElse(
        content.asArray.map(_.flatMap(p => p.hcursor.get[String]("text").toOption).mkString("\n")).getOrElse("")
      )

    private def messagesOf(body: Json): List[Answers.Msg] =
      body.hcursor.get[List[Json]]("messages").getOrElse(Nil).map { m =>
        Answers.Msg(m.hcursor.get[String]("role").getOrElse("user"), m.hcursor.downField("content").focus.map(textOf).getOrElse(""))
      }

    /** The reply cut to `maxTokens` words, with the finish reason ("stop" or "length"). */
    private def limited(text: String, maxTokens: Option[Int]): (String, Boolean) =
      maxTokens.filter(_ > 0) match
        case Some(n) =>
          val pieces = text.split("(?<=\\s)")
          if pieces.length <= n then (text, false) else (pieces.take(n).mkString, true)
        case None => (text, false)

    /**
     * Counts whitespace-separated words, at least 1, rather than tokenizer tokens, so usage
     * figures differ from a real server's.
     */
    private def tokens(text: String): Int = math.max(1, text.split("\\s+").count(_.nonEmpty))

    /** Splits a text into the small pieces a stream sends. */
    private def chunks(text: String): List[String] =
      // Streams go out in 16-character pieces rather than one piece per generated token.
      if text.isEmpty then Nil else text.grouped(16).toList

    private final case class Reply(content: String, thinking: Option[String], cut: Boolean, promptTokens: Int, completionTokens: Int)

    private def reply(messages: List[Answers.Msg], json: Boolean, stream: Boolean, think: Boolean, maxTokens: Option[Int]): Reply =
      val answer = Answers.answer(Answers.Turn(messages, json, stream, think))
      val (content, cut) = limited(answer.content, maxTokens)
      Reply(content, answer.thinking, cut, messages.map(m => tokens(m.text)).sum, tokens(content) + answer.thinking.map(tokens).getOrElse(0))

    /**
     * The model need not be pulled, unlike a real Ollama, which answers 404 for a missing model. A
     * tools field is ignored, so no tool_calls ever come back.
     */
    private def ollamaChat(ex: HttpExchange, body: Json): Unit =
      val c = body.hcursor
      val name = nameOf(body)
      val started = System.nanoTime()
      val stream = c.get[Boolean]("stream").getOrElse(true)
      val jsonMode = c.downField("format").focus.exists(f => f.asString.contains("json") || f.isObject)
      val think = c.get[Boolean]("think").getOrElse(false)
      val r = reply(messagesOf(body), jsonMode, stream, think, c.downField("options").get[Int]("num_predict").toOption)
      val now = Instant.now().toString
      def message(content: String, thinking: Option[String]): Json =
        Json.obj("role" -> Json.fromString("assistant"), "content" -> Json.fromString(content))
          .deepMerge(thinking.fold(Json.obj())(t => Json.obj("thinking" -> Json.fromString(t))))
      def last(msg: Json): Json = Json.obj(
        "model" -> Json.fromString(name),
        "created_at" -> Json.fromString(now),
        "message" -> msg,
        "done" -> Json.True,
        "done_reason" -> Json.fromString(if r.cut then "length" else "stop"),
        "total_duration" -> Json.fromLong(System.nanoTime() - started),
        "prompt_eval_count" -> Json.fromInt(r.promptTokens),
        "eval_count" -> Json.fromInt(r.completionTokens)
      )
      if !stream then json(ex, 200, last(message(r.content, r.thinking)))
      else
        def part(msg: Json) = Json.obj(
          "model" -> Json.fromString(name), "created_at" -> Json.fromString(now), "message" -> msg, "done" -> Json.False
        ).noSpaces + "\n"
        val lines =
          r.thinking.toList.flatMap(chunks).map(t => part(message("", Some(t)))) ++
            chunks(r.content).map(t => part(message(t, None))) ++
            List(last(message("", None)).noSpaces + "\n")
        streamLines(ex, "application/x-ndjson", lines)

    private def openAiChat(ex: HttpExchange, body: Json): Unit =
      val c = body.hcursor
      val name = nameOf(body)
      touch(name)
      val stream = c.get[Boolean]("stream").getOrElse(false)
      val jsonMode = c.downField("response_format").get[String]("type").toOption.exists(_.startsWith("json"))
      val think = c.get[Boolean]("enable_thinking").orElse(c.downField("chat_template_kwargs").get[Boolean]("enable_thinking")).getOrElse(false)
      val maxTokens = c.get[Int]("max_tokens").orElse(c.get[Int]("max_completion_tokens")).toOption
      val r = reply(messagesOf(body), jsonMode, stream, think, maxTokens)
      val id = s"chatcmpl-stand-in-${ids.incrementAndGet()}"
      val created = Instant.now().getEpochSecond
      val finish = if r.cut then "length" else "stop"
      val usage = Json.obj(
        "prompt_tokens" -> Json.fromInt(r.promptTokens),
        "completion_tokens" -> Json.fromInt(r.completionTokens),
        "total_tokens" -> Json.fromInt(r.promptTokens + r.completionTokens)
      )
      if !stream then
        val message = Json.obj("role" -> Json.fromString("assistant"), "content" -> Json.fromString(r.content))
          .deepMerge(r.thinking.fold(Json.obj())(t => Json.obj("reasoning_content" -> Json.fromString(t))))
        json(ex, 200, Json.obj(
          "id" -> Json.fromString(id),
          "object" -> Json.fromString("chat.completion"),
          "created" -> Json.fromLong(created),
          "model" -> Json.fromString(name),
          "choices" -> Json.arr(Json.obj("index" -> Json.fromInt(0), "message" -> message, "finish_reason" -> Json.fromString(finish))),
          "usage" -> usage
        ))
      else
        def chunk(delta: Json, finishReason: Json = Json.Null) = Json.obj(
          "id" -> Json.fromString(id),
          "object" -> Json.fromString("chat.completion.chunk"),
          "created" -> Json.fromLong(created),
          "model" -> Json.fromString(name),
          "choices" -> Json.arr(Json.obj("index" -> Json.fromInt(0), "delta" -> delta, "finish_reason" -> finishReason))
        )
        val includeUsage = c.downField("stream_options").get[Boolean]("include_usage").getOrElse(false)
        val events =
          List(chunk(Json.obj("role" -> Json.fromString("assistant"), "content" -> Json.fromString("")))) ++
            r.thinking.toList.flatMap(chunks).map(t => chunk(Json.obj("reasoning_content" -> Json.fromString(t)))) ++
            chunks(r.content).map(t => chunk(Json.obj("content" -> Json.fromString(t)))) ++
            List(chunk(Json.obj(), Json.fromString(finish))) ++
            (if includeUsage then List(Json.obj(
              "id" -> Json.fromString(id),
              "object" -> Json.fromString("chat.completion.chunk"),
              "created" -> Json.fromLong(created),
              "model" -> Json.fromString(name),
              "choices" -> Json.arr(),
              "usage" -> usage
            )) else Nil)
        streamLines(ex, "text/event-stream", events.map(e => s"data: ${e.noSpaces}\n\n") :+ "data: [DONE]\n\n")

    private def anthropic(ex: HttpExchange, body: Json): Unit =
      val c = body.hcursor
      val name = nameOf(body)
      touch(name)
      val stream = c.get[Boolean]("stream").getOrElse(false)
      val system = c.downField("system").focus.map(textOf).filter(_.nonEmpty).map(Answers.Msg("system", _)).toList
      val think = c.downField("thinking").get[String]("type").toOption.contains("enabled")
      val r = reply(system ++ messagesOf(body), false, stream, think, c.get[Int]("max_tokens").toOption)
      val id = s"msg_stand_in_${ids.incrementAndGet()}"
      val stop = if r.cut then "max_tokens" else "end_turn"
      if !stream then
        val blocks = r.thinking.toList.map(t => Json.obj("type" -> Json.fromString("thinking"), "thinking" -> Json.fromString(t))) :+
          Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(r.content))
        json(ex, 200, Json.obj(
          "id" -> Json.fromString(id),
          "type" -> Json.fromString("message"),
          "role" -> Json.fromString("assistant"),
          "model" -> Json.fromString(name),
          "content" -> Json.arr(blocks*),
          "stop_reason" -> Json.fromString(stop),
          "stop_sequence" -> Json.Null,
          "usage" -> Json.obj("input_tokens" -> Json.fromInt(r.promptTokens), "output_tokens" -> Json.fromInt(r.completionTokens))
        ))
      else
        def event(kind: String, data: Json) = s"event: $kind\ndata: ${data.deepMerge(Json.obj("type" -> Json.fromString(kind))).noSpaces}\n\n"
        // Thinking blocks carry no signature field and no signature_delta event is sent, unlike
        // the Anthropic API, which signs each thinking block.
        def block(index: Int, kind: String, deltaKind: String, field: String, pieces: List[String]): List[String] =
          (event("content_block_start", Json.obj("index" -> Json.fromInt(index),
            "content_block" -> Json.obj("type" -> Json.fromString(kind), field -> Json.fromString("")))) ::
            pieces.map(p => event("content_block_delta", Json.obj("index" -> Json.fromInt(index),
              "delta" -> Json.obj("type" -> Json.fromString(deltaKind), field -> Json.fromString(p)))))) :+
            event("content_block_stop", Json.obj("index" -> Json.fromInt(index)))
        val thinkingBlocks = r.thinking.toList.flatMap(t => block(0, "thinking", "thinking_delta", "thinking", chunks(t)))
        val textIndex = if r.thinking.isDefined then 1 else 0
        val events =
          List(event("message_start", Json.obj("message" -> Json.obj(
            "id" -> Json.fromString(id), "type" -> Json.fromString("message"), "role" -> Json.fromString("assistant"),
            "model" -> Json.fromString(name), "content" -> Json.arr(), "stop_reason" -> Json.Null, "stop_sequence" -> Json.Null,
            "usage" -> Json.obj("input_tokens" -> Json.fromInt(r.promptTokens), "output_tokens" -> Json.fromInt(0))
          )))) ++
            thinkingBlocks ++
            block(textIndex, "text", "text_delta", "text", chunks(r.content)) ++
            List(
              event("message_delta", Json.obj(
                "delta" -> Json.obj("stop_reason" -> Json.fromString(stop), "stop_sequence" -> Json.Null),
                "usage" -> Json.obj("input_tokens" -> Json.fromInt(r.promptTokens), "output_tokens" -> Json.fromInt(r.completionTokens))
              )),
              event("message_stop", Json.obj())
            )
        streamLines(ex, "text/event-stream", events)

    // ── embeddings ───────────────────────────────────────────────────────────

    private def inputsOf(body: Json, field: String): List[String] =
      val f = body.hcursor.downField(field)
      f.as[String].map(List(_)).orElse(f.as[List[String]]).getOrElse(Nil)

    private def vector(v: Vector[Float]): Json = Json.arr(v.map(x => Json.fromFloatOrNull(x))*)

    private def ollamaEmbed(ex: HttpExchange, body: Json): Unit =
      val name = nameOf(body)
      val started = System.nanoTime()
      val inputs = inputsOf(body, "input")
      // Vectors come from hashed words and trigrams rather than a trained model, so similarity
      // follows shared words only, not meaning.
      val dim = Embeddings.dimensionOf(name)
      json(ex, 200, Json.obj(
        "model" -> Json.fromString(name),
        "embeddings" -> Json.arr(inputs.map(t => vector(Embeddings.embed(t, dim)))*),
        "total_duration" -> Json.fromLong(System.nanoTime() - started),
        "prompt_eval_count" -> Json.fromInt(inputs.map(tokens).sum)
      ))

    private def ollamaLegacyEmbed(ex: HttpExchange, body: Json): Unit =
      val text = body.hcursor.get[String]("prompt").getOrElse("")
      json(ex, 200, Json.obj("embedding" -> vector(Embeddings.embed(text, Embeddings.dimensionOf(nameOf(body))))))

    private def openAiEmbed(ex: HttpExchange, body: Json): Unit =
      val name = nameOf(body)
      touch(name)
      val inputs = inputsOf(body, "input")
      val dim = body.hcursor.get[Int]("dimensions").getOrElse(Embeddings.dimensionOf(name))
      val base64 = body.hcursor.get[String]("encoding_format").toOption.contains("base64")
      def encoded(v: Vector[Float]): Json =
        if !base64 then vector(v)
        else
          val buf = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
          v.foreach(x => buf.putFloat(x))
          Json.fromString(java.util.Base64.getEncoder.encodeToString(buf.array()))
      json(ex, 200, Json.obj(
        "object" -> Json.fromString("list"),
        "data" -> Json.arr(inputs.zipWithIndex.map { case (t, i) =>
          Json.obj("object" -> Json.fromString("embedding"), "index" -> Json.fromInt(i), "embedding" -> encoded(Embeddings.embed(t, dim)))
        }*),
        "model" -> Json.fromString(name),
        "usage" -> Json.obj("prompt_tokens" -> Json.fromInt(inputs.map(tokens).sum), "total_tokens" -> Json.fromInt(inputs.map(tokens).sum))
      ))

    // ── HTTP plumbing ────────────────────────────────────────────────────────

    private def withBody(ex: HttpExchange)(f: Json => Unit): Unit =
      val raw = new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      parse(if raw.isBlank then "{}" else raw) match
        case Right(body) => f(body)
        case Left(e)     => json(ex, 400, Json.obj("error" -> Json.fromString(s"invalid JSON body: ${e.message}")))

    private def json(ex: HttpExchange, status: Int, body: Json): Unit =
      send(ex, status, "application/json", body.noSpaces)

    private def text(ex: HttpExchange, status: Int, body: String): Unit =
      send(ex, status, "text/plain; charset=utf-8", body)

    private def send(ex: HttpExchange, status: Int, contentType: String, body: String): Unit =
      val bytes = body.getBytes(StandardCharsets.UTF_8)
      ex.getResponseHeaders.set("Content-Type", contentType)
      if ex.getRequestMethod.equalsIgnoreCase("HEAD") then ex.sendResponseHeaders(status, -1)
      else
        ex.sendResponseHeaders(status, if bytes.isEmpty then -1 else bytes.length.toLong)
        if bytes.nonEmpty then ex.getResponseBody.write(bytes)

    /** Sends the lines as a chunked body, flushing each one, with a short pause between them. */
    private def streamLines(ex: HttpExchange, contentType: String, lines: List[String]): Unit =
      ex.getResponseHeaders.set("Content-Type", contentType)
      ex.getResponseHeaders.set("Cache-Control", "no-cache")
      ex.sendResponseHeaders(200, 0)
      val out = ex.getResponseBody
      lines.foreach { line =>
        out.write(line.getBytes(StandardCharsets.UTF_8))
        out.flush()
        if chunkDelayMs > 0 then Thread.sleep(chunkDelayMs)
      }
      out.close()
