/*
 * Connects one configured LLM server to the CognitionProvider calls, with request bodies, headers,
 * URLs and answer parsing all delegated to the backend's ChatProvider. The three complete-style
 * calls and extractJson build a body and hand it to send, which runs each attempt through the
 * priority queue, the circuit breaker and a timeout race, and retries retryable failures with a
 * growing delay. reasonStreaming assembles the turn's messages and returns a lazily opened event
 * source plus a future result. The source, openStream, eventsOf and the termination callback share
 * one StreamProgress and one text buffer, and reflectionOf turns the buffered text into the result
 * once the source terminates.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.{Decoder, Json}
import io.circe.parser.parse
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.pattern.{CircuitBreaker, after}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Flow, Framing, Source}
import org.apache.pekko.util.ByteString

import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

/** [[CognitionProvider]] that talks to one configured LLM server over HTTP.
  *
  * The wire format comes from the [[ChatProvider]] of the configured backend. Requests go through
  * the optional [[LlmPriorityQueue]] and a circuit breaker; retryable failures of complete calls
  * are retried up to `maxRetries` times. Streams wait for a [[StreamAdmission]] permit, and a
  * stream that ends without the backend's terminal chunk fails with [[StreamTruncatedException]].
  */
class LlmHttpClient(config: LlmConfig, priorityQueue: Option[LlmPriorityQueue])(using system: ActorSystem[?])
    extends CognitionProvider with LazyLogging:

  /**
   * Chosen once from the configured backend; later backend changes need a new client.
   */
  private val chat: ChatProvider = ChatProvider.forBackend(config.backend)
  private val http = Http(system.classicSystem)
  private given Materializer = Materializer.matFromSystem(using system)
  /**
   * Held in an AtomicReference so that a model set by updateTextModel on another thread is read by
   * every body built afterwards; bodies already built keep the old name.
   */
  private val model = AtomicReference[String](config.textModel)
  /**
   * A base URL configured with a trailing slash gives the same base as one without it.
   */
  private val baseUrl = config.baseUrl.stripSuffix("/")
  /**
   * One duration serves as the breaker's call timeout, the withTimeout race, the strict body read
   * and the idle timeout between stream chunks.
   */
  private val requestTimeout = config.requestTimeoutMs.millis

  /**
   * Pekko semantics: after circuitBreakerMaxFailures consecutive failures the breaker opens and
   * calls fail fast until the reset timeout lets a trial call through.
   */
  private val breaker = CircuitBreaker(
    system.classicSystem.scheduler,
    config.circuitBreakerMaxFailures,
    requestTimeout,
    config.circuitBreakerResetTimeoutMs.millis
  )

  // Stream aging uses the priority queue's default interval and step.
  private val admission = StreamAdmission(config.maxConcurrentStreams, 15000L, 1)

  /**
   * Wait reported on a 429 whose Retry-After header RetryPolicy cannot read.
   */
  private val RateLimitDefaultRetryMs = 10000L
  /**
   * Longest single stream line, 16 MiB; a longer line fails the stream in Framing.
   */
  private val MaxLineLength = 16 * 1024 * 1024

  override def updateTextModel(name: String): Unit =
    logger.info("Provider '{}' text model changed from {} to {}", config.label, model.get(), name)
    model.set(name)

  // ── request building ──────────────────────────────────────────────────────

  private def params(temperature: Option[Double], think: Option[Boolean]): Map[String, Json] =
    // keepAliveMinutes is sent in seconds, so 5 becomes 300. Per-call temperature and think win
    // over the configured values, and a key is left out when neither gives a value.
    Map(
      "keepAliveSeconds" -> Json.fromInt(config.keepAliveMinutes * 60),
      "streamMaxTokens"  -> Json.fromInt(config.streamMaxTokens)
    ) ++
      temperature.orElse(config.temperature).map(t => "temperature" -> Json.fromDoubleOrNull(t)) ++
      config.topP.map(p => "topP" -> Json.fromDoubleOrNull(p)) ++
      think.orElse(config.think).map(b => "think" -> Json.fromBoolean(b))

  /** An explicit effort of 0 turns thinking off, any other effort turns it on. */
  private def thinkFor(reasoningEffort: Option[Int]): Option[Boolean] = reasoningEffort.map(_ > 0)

  private def message(m: ConversationMessage): Json =
    chat.buildMessage(m.role, m.content, m.contentParts, m.hasNonTextParts)

  /**
   * The hint follows the prompt after a blank line: prompt "Q" with hint "H" is sent as "Q\n\nH".
   */
  private def userPrompt(prompt: String, responseHint: Option[String]): Json =
    chat.buildMessage("user", responseHint.fold(prompt)(h => s"$prompt\n\n$h"), Nil, false)

  private def httpRequest(body: Json): HttpRequest =
    HttpRequest(
      method = HttpMethods.POST,
      uri = chat.chatUrl(baseUrl),
      headers = chat.buildHeaders(config.apiKey),
      entity = HttpEntity(ContentTypes.`application/json`, body.noSpaces)
    )

  // ── sending ───────────────────────────────────────────────────────────────

  private def queued[T](activityId: String)(work: => Future[T]): Future[T] =
    // Without a queue the work starts at once; with one it is submitted at the default user
    // priority under activityId, which the complete-style calls pass as "".
    priorityQueue.fold(work)(_.submit(BackoffCalculator.DefaultUserPriority)(activityId)(work))

  private def withTimeout[T](label: String, f: Future[T])(using ec: ExecutionContext): Future[T] =
    // When the timer wins, the HTTP future is not cancelled, only no longer awaited.
    val timer = after(requestTimeout, system.classicSystem.scheduler)(
      Future.failed(LlmCallTimeoutException(config.requestTimeoutMs, label, NoCause.noCause))
    )
    Future.firstCompletedOf(List(f, timer))

  /** Turns a non-2xx response into the failure the fallback chain and health tracking expect. */
  private def failureOf(response: HttpResponse, url: String)(using ec: ExecutionContext): Future[Nothing] =
    // The body is read for at most 30 seconds, and a failed read counts as an empty body so the
    // status still decides the failure.
    response.entity.toStrict(30.seconds).map(_.data.utf8String).recover { case _ => "" }.flatMap { body =>
      val status = response.status.intValue
      logger.warn(
        "Provider '{}' answered HTTP {} (request id {}): {}",
        config.label, status, RetryPolicy.getRequestId(response).getOrElse("none"), RetryPolicy.sanitizeForLog(body, 200)
      )
      // 429 becomes a RateLimitException carrying the Retry-After wait, else 10000 ms.
      if status == 429 then
        Future.failed(RateLimitException(
          RetryPolicy.getRetryAfterMillis(response).getOrElse(RateLimitDefaultRetryMs), status, "Rate limited by provider"
        ))
      // A TensorFold server that is out of KV capacity answers 400; that is a passing overload,
      // not a misconfiguration, so it is reported as 503.
      else if chat == TensorFoldProvider && TensorFoldProvider.isCapacityError(status, body) then
        Future.failed(LlmServerException(503, body, url))
      else Future.failed(LlmServerException(status, body, url))
    }

  /** One complete (non-streamed) call: returns the answer text and the reported usage. */
  private def send(label: String, activityId: String, body: Json)(using ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    // Built once and reused by every retry of this call.
    val request = httpRequest(body)
    val url = request.uri.toString
    // A thunk, so that each retry goes through the queue, the breaker and a fresh timeout again.
    val attempt: () => Future[(String, Option[UsageStats])] = () =>
      queued(activityId) {
        // The timeout sits inside the breaker, so a timed-out call counts as a breaker failure.
        breaker.withCircuitBreaker(withTimeout(label, http.singleRequest(request).flatMap { response =>
          if !response.status.isSuccess() then failureOf(response, url)
          else
            response.entity.toStrict(requestTimeout).flatMap { strict =>
              parse(strict.data.utf8String) match
                // A 2xx body that is not JSON is still reported as an LlmServerException, with the
                // raw text.
                case Left(e) => Future.failed(LlmServerException(response.status.intValue, strict.data.utf8String, url))
                case Right(json) =>
                  chat.extractContent(json) match
                    case Some(text) =>
                      // Only the text after any think block is returned to the caller.
                      val (_, answer) = ReflectionResponseParser.splitThinkBlock(text)
                      Future.successful((answer, chat.extractUsage(json)))
                    case None =>
                      Future.failed(ProviderException(s"Provider '${config.label}' returned no content for $label"))
            }
        }))
      }
    // n counts the retries so far. With maxRetries 2 there are at most three attempts, separated
    // by 1 s and then 2 s; a non-retryable or final failure propagates unchanged.
    def loop(n: Int): Future[(String, Option[UsageStats])] =
      attempt().recoverWith {
        case e if n < config.maxRetries && RetryPolicy.isRetryable(Failure(e)) =>
          logger.warn("Provider '{}' {} attempt {} failed: {} - retrying", config.label, label, n + 1, e.getMessage)
          after((n + 1).seconds, system.classicSystem.scheduler)(loop(n + 1))
      }
    loop(0)

  // ── CognitionProvider ─────────────────────────────────────────────────────

  override def complete(
    systemPrompt: String,
    maxTokens: Int = 1000,
    responseHint: Option[String] = None,
    capabilities: Set[Role] = Set.empty,
    temperature: Option[Double] = None,
    reasoningEffort: Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])] =
    // The prompt goes out as a user message, not a system one, with streaming and JSON mode both
    // off.
    val body = chat.buildRequestBody(model.get(), Json.arr(userPrompt(systemPrompt, responseHint)), false, false,
      Some(maxTokens), params(temperature, thinkFor(reasoningEffort)))
    send("complete", "", body)

  override def completeJson(
    prompt: String,
    maxTokens: Int = 1000,
    responseHint: Option[String] = None,
    capabilities: Set[Role] = Set.empty,
    temperature: Option[Double] = None,
    reasoningEffort: Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])] =
    // Same as complete, but with the JSON-mode flag set.
    val body = chat.buildRequestBody(model.get(), Json.arr(userPrompt(prompt, responseHint)), false, true,
      Some(maxTokens), params(temperature, thinkFor(reasoningEffort)))
    send("completeJson", "", body)

  override def completeJsonWithHistory(
    systemPrompt: String,
    conversationHistory: List[ConversationMessage],
    maxTokens: Int = 1000,
    responseHint: Option[String] = None,
    capabilities: Set[Role] = Set.empty,
    temperature: Option[Double] = None,
    reasoningEffort: Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])] =
    // Order sent: system prompt, the history, then the hint as a final user message when given.
    val messages = chat.buildMessage("system", systemPrompt, Nil, false) ::
      conversationHistory.map(message) ++ responseHint.map(h => chat.buildMessage("user", h, Nil, false)).toList
    val body = chat.buildRequestBody(model.get(), Json.arr(messages*), false, true,
      Some(maxTokens), params(temperature, thinkFor(reasoningEffort)))
    send("completeJsonWithHistory", "", body)

  /** JSON-mode call whose answer is parsed leniently and decoded as `T`. The second argument
    * names the activity (or task) the call is made for. */
  override def extractJson[T](
    prompt: String,
    activityId: String,
    capabilities: Set[Role] = Set.empty,
    maxTokens: Option[Int] = None,
    temperature: Option[Double] = None
  )(using decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[UsageStats])] =
    // No reasoning effort here, so think comes only from the configuration; a None maxTokens is
    // passed through as None.
    val body = chat.buildRequestBody(model.get(), Json.arr(userPrompt(prompt, None)), false, true,
      maxTokens, params(temperature, None))
    send("extractJson", activityId, body).flatMap { case (text, usage) =>
      // Both a lenient-parse failure and a decode failure are logged and fail the future.
      ReflectionResponseParser.parseResponse(text).flatMap(_.as[T]) match
        case Right(value) => Future.successful((value, usage))
        case Left(error) =>
          logger.warn("Provider '{}' extractJson answer did not decode: {}", config.label, error.getMessage)
          Future.failed(error)
    }

  override def reasonStreaming(
    activityContext: ReasoningContext,
    actionHistory: List[ExecutedAction] = List.empty,
    capabilities: Set[Role] = Set.empty,
    priority: Option[Int] = None
  )(using ec: ExecutionContext): (Source[ChatEvent, NotUsed], Future[ReflectionResult]) =
    // Names this turn in the priority queue and in stream admission.
    val activityId = activityContext.activity.id
    val PromptAssembler.ActivityMessages(first, loopMessages, finalPrompt) =
      PromptAssembler.buildTurnPrompt(PromptAssembler.Config(config.contextTokenLimit), activityContext, actionHistory,
        PromptAssembler.currentInstantSupplier)
    // Image parts need the ChatProvider's own user-message form; otherwise a plain text message is
    // built.
    val userMessage =
      if activityContext.imageContentParts.nonEmpty then chat.buildUserMessage(finalPrompt, activityContext.imageContentParts)
      else chat.buildMessage("user", finalPrompt, Nil, false)
    // The system prompt carries the instruments and the reply format; the conversation so far
    // comes before this turn's messages.
    val systemPrompt = SystemPromptBuilder.buildSystemPrompt(
      PromptAssembler.formatInstruments(activityContext.availableInstruments, activityContext.agentLanguage),
      activityContext.userName, activityContext.userInstructions,
      PromptAssembler.formatSecretRefs(activityContext.userSecrets), activityContext.agentName,
      activityContext.keywordCatalog, activityContext.agentLanguage)
    // Order sent: system prompt, earlier conversation, the first activity message, loop messages,
    // this turn's prompt, then any continuation rounds.
    val messages = chat.buildMessage("system", systemPrompt, Nil, false) ::
      activityContext.conversationHistory.map(message) ++ first.toList.map(message) ++
      loopMessages.map(message) ++ List(userMessage) ++ activityContext.continuationHistory.map(message)
    // A continuation round may raise the cap, but never past MaxStreamTokensMultiplier times the
    // configured budget.
    val cap = config.streamMaxTokens * RetryPolicy.MaxStreamTokensMultiplier
    val budget = config.streamMaxTokens
    val streamPriority = priority.getOrElse(BackoffCalculator.DefaultUserPriority)
    // With a budget of 2000 and a turn multiplier of 1.5 the request asks for 3000 tokens unless
    // the cap is lower; with no multiplier it asks for 2000.
    val streamTokens = math.min(cap, activityContext.streamMaxTokensMultiplier.fold(budget)(m => (budget * m).toInt))
    val body = chat.buildRequestBody(model.get(), Json.arr(messages*), chat.supportsStreaming, true,
      Some(streamTokens), params(None, None))

    // Shared by eventsOf, the completion guard and the termination callback; StringBuffer is used
    // because stream stages and callbacks may append and read from different threads.
    val progress = StreamProgress()
    val text = new StringBuffer
    val promise = Promise[ReflectionResult]()

    val events: Source[ChatEvent, NotUsed] =
      if !chat.supportsStreaming then
        // A backend without streaming gets one complete call whose answer is replayed as events;
        // marking terminal keeps the guard from reporting truncation.
        Source.lazyFutureSource(() => send("reasonStreaming", activityId, body).map { case (answer, usage) =>
          progress.markTerminal()
          text.append(answer)
          Source(List(ChatEvent.Response(answer)) ++ usage.map(ChatEvent.Usage(_)).toList)
        }).mapMaterializedValue(_ => NotUsed)
      else
        // Opened on materialization only, so an unused source holds no stream permit.
        Source.lazyFutureSource(() => openStream(activityId, streamPriority, body, progress, text)).mapMaterializedValue(_ => NotUsed)

    // The guard runs before watchTermination, so a truncation failure reaches the promise as a
    // failure rather than as a result.
    val guarded = events
      .via(Flow.fromGraph(StreamCompletionGuard(() =>
        if progress.terminalSeen.get() then None
        else Some(StreamTruncatedException(progress.chunksEmitted.get(), progress.millisSinceLastEvent, progress.finishReason))
      )))
      .watchTermination() { (_, done) =>
        // The promise completes only when the returned source is run and terminates; a source
        // never run leaves the future pending.
        done.onComplete {
          case Success(_) => promise.trySuccess(reflectionOf(text.toString, progress.finishReason))
          case Failure(e) => promise.tryFailure(e)
        }
        NotUsed
      }
    (guarded, promise.future)

  /** Opens the streamed request once a stream permit is free and turns its lines into events. */
  private def openStream(activityId: String, priority: Int, body: Json, progress: StreamProgress, text: StringBuffer)(using
    ec: ExecutionContext
  ): Future[Source[ChatEvent, NotUsed]] =
    val request = httpRequest(body)
    val url = request.uri.toString
    // Waits up to streamQueueTimeoutMs for a permit, then goes through the queue, breaker and
    // timeout; here the timeout covers only the arrival of the response headers.
    admission.acquire(config.streamQueueTimeoutMs, priority, activityId).flatMap { permit =>
      val opened = queued(activityId)(breaker.withCircuitBreaker(withTimeout("reasonStreaming", http.singleRequest(request))))
        .flatMap { response =>
          // Recorded for failed responses too, so the error log can show it.
          progress.requestId = RetryPolicy.getRequestId(response)
          if response.status.isSuccess() then Future.successful(response)
          else failureOf(response, url)
        }
      // A failed open frees the permit here; a successful one hands it to the stream's termination
      // below, so each path releases it once.
      opened.failed.foreach(_ => permit.release())
      opened.map { response =>
        logger.debug("Provider '{}' stream opened for activity {} (request id {})", config.label, activityId,
          progress.requestId.getOrElse("none"))
        // The size limit is lifted because a streamed answer has no fixed length; allowTruncation
        // lets a final line without a newline through.
        response.entity.withoutSizeLimit().dataBytes
          .via(Framing.delimiter(ByteString("\n"), MaxLineLength, allowTruncation = true))
          .idleTimeout(requestTimeout)
          .mapError { case _: TimeoutException =>
            // Only the idle timeout is renamed; any other stream error passes unchanged.
            LlmCallTimeoutException(config.requestTimeoutMs, "reasonStreaming", NoCause.noCause)
          }
          .mapConcat(line => eventsOf(line.utf8String, progress, text))
          .watchTermination() { (_, done) =>
            // Runs however the stream ends: completion, failure or cancellation.
            done.onComplete { _ =>
              permit.release()
              logger.debug(
                "Provider '{}' stream ended after {}ms - chunks={}, contentChars={}, thinkingChars={}, finishReason={}",
                config.label, progress.elapsedMs, progress.chunksEmitted.get(), progress.contentChars.get(),
                progress.thinkingChars.get(), progress.describeFinishReason
              )
            }
            NotUsed
          }
      }
    }

  /** Reads one line of an SSE or NDJSON body: `data:` prefixes, `event:` lines and comments are
    * handled here, the JSON payload by the ChatProvider. */
  private def eventsOf(raw: String, progress: StreamProgress, text: StringBuffer): List[ChatEvent] =
    // Blank lines, SSE event lines and SSE comment lines carry no payload.
    val line = raw.trim
    if line.isEmpty || line.startsWith("event:") || line.startsWith(":") then Nil
    else
      // Both an SSE line "data: {...}" and a bare NDJSON line "{...}" give the same payload.
      val payload = line.stripPrefix("data:").trim
      progress.dataLines.incrementAndGet()
      // The OpenAI-style end sentinel marks the stream as complete without producing an event.
      if payload == "[DONE]" then
        progress.markTerminal()
        Nil
      else
        parse(payload) match
          // A bad line is logged and skipped; the stream goes on.
          case Left(_) =>
            logger.debug("Provider '{}' sent an unparseable stream line: {}", config.label, RetryPolicy.sanitizeForLog(payload, 200))
            Nil
          case Right(json) =>
            val now = System.currentTimeMillis()
            // Set only while still 0, so it keeps the time of the first parsed chunk.
            progress.firstEventAtMs.compareAndSet(0L, now)
            progress.lastEventAtMs.set(now)
            val (content, done, usage, thinking) = chat.parseStreamChunk(json)
            val finish = chat.extractFinishReason(json)
            finish.foreach(r => progress.finishReason = Some(r))
            // A backend's own done flag counts as terminal just like "[DONE]".
            if done then progress.markTerminal()
            content.foreach { t => text.append(t); progress.contentChars.addAndGet(t.length) }
            thinking.foreach(t => progress.thinkingChars.addAndGet(t.length))
            // Per chunk the events come out as thinking, response text, usage, then finish reason.
            val events =
              thinking.map(ChatEvent.Thinking(_)).toList ++
                content.map(ChatEvent.Response(_)).toList ++
                usage.map(ChatEvent.Usage(_)).toList ++
                finish.map(ChatEvent.Finish(_)).toList
            // Counts events emitted, not lines read, so a chunk yielding nothing adds 0.
            progress.chunksEmitted.addAndGet(events.size.toLong)
            // Progress is logged at most once per StreamProgressLogIntervalMs.
            if now - progress.lastProgressLogAtMs.get() >= RetryPolicy.StreamProgressLogIntervalMs then
              progress.lastProgressLogAtMs.set(now)
              logger.debug("Provider '{}' streaming - {} content chars, {} thinking chars after {}ms",
                config.label, progress.contentChars.get(), progress.thinkingChars.get(), progress.elapsedMs)
            events

  /** The decision in a finished stream's text. Text that holds no decision is reported as
    * indecision; no text at all as an empty result. A limit finish reason marks it truncated. */
  private def reflectionOf(streamed: String, finishReason: Option[String]): ReflectionResult =
    val (_, answer) = ReflectionResponseParser.splitThinkBlock(streamed)
    // A limit finish reason marks the result truncated even when a decision was parsed.
    val cut = finishReason.exists(ChatEvent.isLimitFinishReason)
    ReflectionResponseParser.parseReflectionResult(answer) match
      case Some(result) => result.copy(truncated = result.truncated || cut, finishReason = finishReason)
      case None =>
        // Non-blank text without a decision sets parseIndecision; blank text leaves both flags
        // false apart from the truncation mark.
        ReflectionResult(None, None, parseIndecision = answer.trim.nonEmpty, truncated = cut, finishReason = finishReason)
