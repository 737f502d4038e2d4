package unnamed

import hefty.core.cognition.CognitionProvider

import scala.concurrent.{ExecutionContext, Future, Promise}
import io.circe.Decoder

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source

import java.net.{ConnectException, NoRouteToHostException}
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Fallback decorator for [[CognitionProvider]] instances.
  *
  * Providers are tried in order until one succeeds. Providers that are suspended, or whose
  * registry key the [[ProviderHealthTracker]] marks down within `registryGateTtlMs`,
  * are skipped without sending a request; a transient or configuration failure falls through
  * to the next provider, and every real attempt outcome is recorded into the registry. When
  * every provider is unavailable the failure message includes the nearest recovery time.
  * A failed chain surfaces a `ProviderChainException` carrying the attempt count.
  *
  * `updateTextModel` always delegates to the primary (first) provider only.
  */
class FallbackCognitionProvider(
  /** Ordered list of providers with a stable label used for diagnostics and registry recording. */
  providers: List[(CognitionProvider, String)],
  /** Availability registry consulted to skip known-down providers and kept up to date with
   * the outcomes captured during calls. `None` disables registry gating (chain order only). */
  registry: Option[ProviderHealthTracker],
  /** Maps a fallback provider's label to the registry key used to consult and record
   * its availability. A provider whose key is absent is never gated by the registry. */
  registryKeys: Map[String, ProviderHealthTracker.Key],
  /** How recently a provider must have been marked down in the registry to be skipped. */
  registryGateTtlMs: Long,
  /** Clock used for cooldown checks. */
  clock:     () => Long,
) extends CognitionProvider with com.typesafe.scalalogging.LazyLogging:

  import FallbackCognitionProvider.*

  /**
   * One TrackedProvider per entry, in the given order. Its health and empty streak last across
   * calls for the life of this decorator.
   */
  private val allProviders: List[TrackedProvider] =
    providers.map { case (p, n) => new TrackedProvider(p, n, clock) }

  // Single-provider escape hatch: when there is no fallback configured the decorator
  // calls the sole provider directly (no suspend/skip path, no recovery-time aggregation).
  private val hasFallbacks: Boolean = providers.size > 1

  // ── Empty-completion guard ────────────────────────────────────────────────
  // A streaming completion that yields neither a nextPlan nor a non-blank finalResponse
  // counts as empty. After EmptyCompletionStreakThreshold consecutive empty completions
  // from the same provider an unavailable outcome is recorded in the availability
  // registry and the provider is suspended for EmptyCompletionSuspensionMs. Indecision
  // and truncated results are not counted towards the streak.
  private val EmptyCompletionStreakThreshold = 2
  private val EmptyCompletionSuspensionMs    = 60_000L

  /** Re-seed guard: the last registry outcome (`"ok"`, or `"err:" + message`) we wrote per
    * provider label, so re-seeding an unchanged outcome is a no-op.
    */
  private val lastSeededOutcomes = new ConcurrentHashMap[String, String]()

  override def updateTextModel(model: String): Unit =
    providers.head._1.updateTextModel(model)

  // ── registry gating helpers ──────────────────────────────────────────────
  private def registryEntry(tp: TrackedProvider): Option[ProviderHealthTracker.Key] =
    registryKeys.get(tp.label)

  private def isRegistryDown(tp: TrackedProvider): Boolean =
    // Never down when the registry is None or the label has no key.
    registry.exists(r => registryEntry(tp).exists(r.isRecentlyDown(_, registryGateTtlMs)))

  // Eligible for routing: the provider accepts requests and the registry does not mark it down.
  private def isEligible(tp: TrackedProvider): Boolean =
    tp.allowRequest() && !isRegistryDown(tp)

  private def matchesPreference(
    tp: TrackedProvider,
    pref: ProviderPreference
  ): Boolean =
    // Only registry keys with the Llm role can match. A provider with no registry key never
    // satisfies a preference.
    registryEntry(tp).exists { e =>
      e.kind == ProviderHealthTracker.ProviderKind.Llm &&
        e.providerId == pref.provider &&
        e.model == pref.textModel
    }

  private def prioritizePreference(
    preference: Option[ProviderPreference],
    eligible: List[TrackedProvider]
  ): List[TrackedProvider] =
    preference match
      case None => eligible
      case Some(pref) =>
        eligible.find(matchesPreference(_, pref)) match
          case Some(tp) =>
            logger.debug(
              "Provider preference {}/{} satisfied by '{}' — ordering it first",
              pref.provider, pref.textModel, tp.label
            )
            // Reference inequality (`ne`) removes exactly the matched instance, even if another
            // entry is equal to it.
            tp :: eligible.filter(_ ne tp)
          case None =>
            // This second search over all providers only chooses the log message. The returned
            // order is still `eligible`.
            allProviders.find(matchesPreference(_, pref)) match
              case Some(tp) =>
                logger.debug(
                  "Preferred provider '{}' is suspended or registry-known-down — serving in default chain order",
                  tp.label
                )
              case None =>
                logger.warn(
                  "Provider preference {}/{} matches no configured chain member — serving in default chain order",
                  pref.provider, pref.textModel
                )
            eligible

  /** Seeds chain suspension from warmup outcomes keyed by provider label. A provider
    * whose check failed is suspended for 60s; a passed check marks the provider
    * available. Re-applying an unchanged outcome is a no-op. Labels of providers
    * not in the chain are ignored.
    */
  def applyWarmupOutcomes(outcomes: Map[String, Option[Throwable]]): Unit =
    allProviders.foreach { tp =>
      outcomes.get(tp.label).foreach {
        case None =>
          val previous = lastSeededOutcomes.put(tp.label, "ok")
          val changed  = previous == null || previous != "ok"
          // Runs on every "ok" seed. `changed` only controls the log message.
          tp.recordSuccess()
          if changed then logger.debug("Warmup marked provider '{}' available", tp.label)
        case Some(e) =>
          val msg = errorMessage(e)
          val key = "err:" + msg
          val previous = lastSeededOutcomes.put(tp.label, key)
          // A null previous value, or an error with a different message, counts as a change and
          // suspends again. The key uses the full message, while the log and reason are cut to 200
          // characters.
          if previous != key then
            tp.markUnhealthy(s"Warmup check failed: ${msg.take(200)}", 60_000L)
            logger.warn(
              "Warmup check failed for provider '{}' — suspending for 60s: {}",
              tp.label, msg.take(200)
            )
          else
            logger.debug(
              "Warmup seed for provider '{}' already applied (outcome unchanged) — ignoring duplicate seed",
              tp.label
            )
      }
    }

  /** Record an attempt outcome into the shared registry. */
  private def recordRegistryStatus(
    tp:         TrackedProvider,
    isAvailable:      Boolean,
    failureReason: Option[String]
  ): Unit =
    // Does nothing without a registry or a key for the label. A failure reason is dropped whenever
    // the outcome is available.
    registry.foreach { reg =>
      registryEntry(tp).foreach { key =>
        reg.recordCheck(
          key         = key,
          available   = isAvailable,
          source      = ProviderHealthTracker.CheckSource.Runtime,
          backend     = "",
          error =
            if isAvailable then None
            else failureReason
        )
      }
    }

  /** Build the "every provider is unavailable" message (with the nearest recovery time). */
  private def exhaustedMessage(label: String): String =
    val now   = clock()
    // Only providers in Cooldown contribute. The one with the earliest `until` gives the reported
    // recovery time.
    val times = allProviders.map(_.getHealth()).collect {
      case suspended: ProviderAvailability.Suspended => suspended
    }
    times.minByOption(_.until) match
      case Some(earliest) =>
        val recoveryIn = earliest.remainingMillis(now)
        s"All providers exhausted for $label. " +
        s"Nearest recovery in ${recoveryIn}ms: ${earliest.reason}"
      case None =>
        s"All providers exhausted for $label with no recovery time available"

  private def allExhaustedFailure[T](label: String): Future[T] =
    // All providers being unavailable is reported as ProviderException, not
    // ProviderChainException, because no attempt was made.
    Future.failed(ProviderException(exhaustedMessage(label)))

  // ── attempt-count threading ──────────────────────────────────────────────
  /** Fold the number of failed provider attempts into the returned usage as lost calls.
    * Identity (no wrap) when no attempt failed. */
  private def attachAttemptCount[A](
    future:   Future[(A, Option[UsageStats])],
    attempts: AtomicInteger
  )(using ec: ExecutionContext): Future[(A, Option[UsageStats])] =
    future.map { case (a, usage) =>
      attempts.get match
        // Usage changes only when a later provider succeeded after failed attempts. Example: two
        // failures then a success gives the usage combined with lostLlmCalls(2). Missing usage
        // starts from the empty default. A failed chain never reaches this map.
        case n if n <= 0 => (a, usage)
        case n =>
          val base = usage.getOrElse(UsageStats.empty)
          (a, Some(base.plus(UsageStats.withLostLlmCallCount(n))))
    }

  // ── recursive fallback over a registry-gated eligible list ───────────────
  private def completeWithFallbacks[T](
    label: String,
    onFailedAttempt: () => Unit,
    pref: Option[ProviderPreference] = None
  )(f: CognitionProvider => Future[T])(using ExecutionContext): Future[T] =
    // hasFallbacks is false for zero or one provider. `providers.head` here and in updateTextModel
    // throws NoSuchElementException when the list is empty, so at least one provider is required.
    if !hasFallbacks then
      // Sole provider: called directly, without registry consult, preference reordering
      // or recovery-time aggregation. Its failure is surfaced as a single-attempt
      // ProviderChainException.
      f(providers.head._1).recoverWith {
        case t: Throwable =>
          logger.debug(
            "Sole provider failed for {}: {} — surfacing the call as a single lost attempt",
            label, errorMessage(t)
          )
          Future.failed(ProviderChainException(label,
            1,
            t
          ))
      }
    else
      val attempts = AtomicInteger(0)
      val eligible = prioritizePreference(
        pref,
        allProviders.filter(isEligible)
      )
      // Returns early with the recovery-time message when every provider is suspended or marked
      // down. No request is sent.
      if eligible.isEmpty then allExhaustedFailure(label)
      else
        def tryProviders(remaining: List[TrackedProvider]): Future[T] =
          remaining match
            // Reached only when every provider left in the list was skipped by the checks below.
            case Nil => allExhaustedFailure(label)
            case tp :: rest =>
              // Eligibility is checked again here even though the list was filtered up front.
              // Suspensions and registry marks can change while earlier attempts in this chain are
              // still in flight.
              if !tp.allowRequest() then
                logger.debug("Skipping suspended provider '{}' for {}", tp.label, label)
                tryProviders(rest)
              else if isRegistryDown(tp) then
                logger.debug(
                  "Skipping provider '{}' for {} — availability registry marks it down (recent failed check)",
                  tp.label, label
                )
                tryProviders(rest)
              else
                f(tp.provider).map { result =>
                  tp.markHealthy()
                  recordRegistryStatus(tp, isAvailable = true, None)
                  result
                }.recoverWith {
                  case t: Throwable if isTransientError(t) || isConfigurationError(t) =>
                    val isConfig = isConfigurationError(t)
                    // The two branches differ only at the end. With providers left, the attempt is
                    // recorded and the chain moves on. On the last provider, the same bookkeeping
                    // runs and the error is wrapped with the total attempt count.
                    if rest.nonEmpty then
                      logger.warn(
                        "Provider '{}' failed for {} with {}: {}. Trying next fallback.",
                        tp.label, label,
                        if isConfig then "configuration error" else "transient error",
                        t.getMessage
                      )
                      attempts.incrementAndGet()
                      onFailedAttempt()
                      tp.recordFailure(t)
                      recordRegistryStatus(tp, isAvailable = false, Some(errorMessage(t)))
                      tryProviders(rest)
                    else
                      logger.warn(
                        "Last provider '{}' failed for {} with {}: {}",
                        tp.label, label,
                        if isConfig then "configuration error" else "transient error",
                        t.getMessage
                      )
                      attempts.incrementAndGet()
                      onFailedAttempt()
                      tp.recordFailure(t)
                      recordRegistryStatus(tp, isAvailable = false, Some(errorMessage(t)))
                      Future.failed(ProviderChainException(label,
                        attempts.get,
                        t
                      ))
                  // Non-transient, non-configuration errors stop the chain. They are counted as an
                  // attempt but never reach recordFailure or the registry, so this provider's
                  // health is left untouched.
                  case t: Throwable =>
                    attempts.incrementAndGet()
                    onFailedAttempt()
                    logger.warn(
                      "Provider '{}' failed for {} with a non-transient error — aborting chain: {}",
                      tp.label, label, errorMessage(t)
                    )
                    Future.failed(ProviderChainException(label,
                      attempts.get,
                      t
                    ))
                }
        tryProviders(eligible)

  // ── CognitionProvider implementation ─────────────────────────────────────
  /** Updates the empty-completion streak for `tp` based on a streaming completion's result
    * future, recording an explicit unavailable registry outcome and a temporary suspension once
    * the streak reaches [[EmptyCompletionStreakThreshold]]. A non-empty result resets the streak. */
  private def handleStreamResult(
    tp:      TrackedProvider,
    promise: Promise[ReflectionResult],
    attempt: scala.util.Try[ReflectionResult]
  ): Unit =
    attempt match
      case scala.util.Success(h) =>
        // A finalResponse made only of whitespace counts as empty.
        val produced = h.nextPlan.nonEmpty || h.finalResponse.exists(_.trim.nonEmpty)
        if produced then
          tp.markHealthy(); tp.resetEmptyStreak()
          recordRegistryStatus(tp, isAvailable = true, None)
        else if h.parseIndecision then
          // Parseable output proves the vendor works; the model chose indecision.
          logger.debug("Provider '{}' stream produced output but no usable decision (indecision) — not counted as an empty completion", tp.label)
        else if h.truncated then
          logger.debug("Provider '{}' stream ended truncated (finishReason={}) — not counted as an empty completion", tp.label, h.finishReason.getOrElse("none"))
        else
          // With a threshold of 2, the second empty completion in a row suspends the provider for
          // 60s. The streak is then reset, so after the suspension two more empty results are
          // needed again. Indecision and truncated results neither increase nor reset the streak.
          val n = tp.emptyStreak.incrementAndGet()
          logger.warn("Provider '{}' stream completed with an empty result ({} consecutive, threshold {})", tp.label, n, EmptyCompletionStreakThreshold)
          if n >= EmptyCompletionStreakThreshold then
            logger.warn("Provider '{}' returned {} consecutive empty completions — recording unavailable outcome and routing to the next fallback", tp.label, n)
            // The suspension blocks requests through allowRequest for EmptyCompletionSuspensionMs.
            // The registry mark separately gates through isRegistryDown within registryGateTtlMs.
            tp.markUnhealthy(s"Empty completions ($n consecutive)", EmptyCompletionSuspensionMs)
            recordRegistryStatus(tp, isAvailable = false, Some(s"empty completions ($n consecutive)"))
            tp.resetEmptyStreak()
        // Uses trySuccess because the promise is shared across attempts. The first completion wins
        // and later ones are ignored. Indecision and truncated results also resolve it.
        promise.trySuccess(h)
      case scala.util.Failure(t) =>
        // Configuration and transient failures are left to the stream recovery in
        // streamWithFallbacks. Failing the promise here would break a fallback that later
        // succeeds.
        if isConfigurationError(t) then
          // 4xx configuration errors are handled by the source recovery inside streamWithFallbacks.
          // Do NOT fail the shared promise here — a recovery provider may succeed and resolve it.
          logger.debug("Provider '{}' streaming result future failed with configuration error (handled by stream recovery): {}", tp.label, t.getMessage)
        else if isTransientError(t) then
          // Transient errors are handled by source recovery inside streamWithFallbacks.
          logger.debug("Provider '{}' streaming result future failed transiently (handled by stream recovery): {}", tp.label, t.getMessage)
        else
          promise.tryFailure(t)

  // ── recursive streaming fallback mirror of completeWithFallbacks ──────────
  private def streamWithFallbacks(
    promise: Promise[ReflectionResult],
    activityContext:     ReasoningContext,
    actionHistory:          List[ExecutedAction],
    capabilities:           Set[Role],
    priority:               Option[Int],
    eligible: List[TrackedProvider]
  )(using ExecutionContext): Source[ChatEvent, NotUsed] =
    eligible match
      case Nil =>
        logger.warn("All providers exhausted for streaming")
        val msg = exhaustedMessage("streaming")
        promise.tryFailure(ProviderException(msg))
        Source.empty[ChatEvent]
      case tp :: rest =>
        if !tp.allowRequest() then
          logger.debug("Skipping suspended provider '{}' for streaming", tp.label)
          streamWithFallbacks(promise, activityContext, actionHistory, capabilities, priority, rest)
        else if isRegistryDown(tp) then
          logger.debug(
            "Skipping provider '{}' for streaming — availability registry marks it down (recent failed check)",
            tp.label
          )
          streamWithFallbacks(promise, activityContext, actionHistory, capabilities, priority, rest)
        else
          try
            val (src, decoderFuture) =
              tp.provider.reasonStreaming(activityContext, actionHistory, capabilities, priority)
            // Track the completion outcome for health and empty-streak bookkeeping.
            decoderFuture.onComplete(handleStreamResult(tp, promise, _))
            // Only one recovery is allowed per level. The chain keeps going because each recursive
            // streamWithFallbacks call adds its own recovery for the next provider. Any other
            // error is not matched, so it fails the stream and skips the rest.
            src.recoverWithRetries(1, {
              case t: Throwable if isTransientError(t) || isConfigurationError(t) =>
                // A streaming configuration error (e.g. a 400) falls through to the NEXT
                // provider just like a transient error.
                tp.recordFailure(t)
                // In streaming, the failed attempt is reported as a one-call usage chunk rather
                // than through an attempt counter.
                recordRegistryStatus(tp, isAvailable = false, Some(errorMessage(t)))
                logger.warn(
                  "Provider '{}' stream failed with {}: {}. Trying next fallback.",
                  tp.label,
                  if isConfigurationError(t) then "configuration error" else "transient error",
                  t.getMessage
                )
                // Emit a usage chunk counting the failed attempt as one lost LLM call
                // before continuing with the next provider.
                Source
                  .single(ChatEvent.Usage(
                    UsageStats.withLostLlmCallCount(1)
                  ))
                  .concat(streamWithFallbacks(promise, activityContext, actionHistory,
                  capabilities, priority, rest))
            })
          catch
            // A synchronous setup exception does not fall through to `rest`. It fails both the
            // promise and the stream at once.
            case e: Exception =>
              logger.warn("Provider '{}' streaming setup failed: {}", tp.label, e.getMessage)
              promise.tryFailure(e)
              Source.failed[ChatEvent](e)

  override def reasonStreaming(
    activityContext:     ReasoningContext,
    actionHistory:          List[ExecutedAction] = List.empty,
    capabilities:           Set[Role] = Set.empty,
    priority:               Option[Int] = None
  )(using ExecutionContext): (Source[ChatEvent, NotUsed], Future[ReflectionResult]) =
    // The sole provider's own source and future are returned unwrapped. Unlike
    // completeWithFallbacks, a failure here is not turned into a ProviderChainException.
    if !hasFallbacks then
      // Sole provider — whole-method early return, no registry/promise machinery.
      providers.head._1.reasonStreaming(activityContext, actionHistory, capabilities, priority)
    else
      val promise = Promise[ReflectionResult]()
      val eligible = prioritizePreference(
        Option(activityContext).flatMap(_.providerPreference),
        allProviders.filter(isEligible)
      )
      (streamWithFallbacks(promise, activityContext, actionHistory, capabilities, priority, eligible), promise.future)

  override def extractJson[T](
    prompt:       String,
    jsonExample:  String,
    capabilities: Set[Role] = Set.empty,
    maxTokens:    Option[Int] = None,
    temperature:  Option[Double] = None
  )(using Decoder[T], ExecutionContext): Future[(T, Option[UsageStats])] =
    // The counter is per call, and the closure increments it on each failed attempt.
    // completeWithFallbacks keeps its own count for the exception it raises.
    val attempts = AtomicInteger(0)
    attachAttemptCount(
      completeWithFallbacks("extractJson", () => attempts.incrementAndGet()) {
        _.extractJson[T](prompt, jsonExample, capabilities, maxTokens, temperature)
      },
      attempts
    )

  override def complete(
    systemPrompt: String,
    maxTokens:    Int = 1000,
    responseHint: Option[String] = None,
    capabilities: Set[Role] = Set.empty,
    temperature:  Option[Double] = None,
    reasoningEffort: Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])] =
    val attempts = AtomicInteger(0)
    attachAttemptCount(
      completeWithFallbacks("complete", () => attempts.incrementAndGet()) {
        _.complete(systemPrompt, maxTokens, responseHint, capabilities, temperature, reasoningEffort)
      },
      attempts
    )

  override def completeJson(
    prompt:       String,
    maxTokens:    Int = 1000,
    responseHint: Option[String] = None,
    capabilities: Set[Role] = Set.empty,
    temperature:  Option[Double] = None,
    reasoningEffort: Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])] =
    val attempts = AtomicInteger(0)
    attachAttemptCount(
      completeWithFallbacks("completeJson", () => attempts.incrementAndGet()) {
        _.completeJson(prompt, maxTokens, responseHint, capabilities, temperature, reasoningEffort)
      },
      attempts
    )

  /** Walks the fallback chain exactly like [[complete]]. */
  override def completeJsonWithHistory(
    systemPrompt:        String,
    conversationHistory: List[ConversationMessage],
    maxTokens:           Int = 1000,
    responseHint:        Option[String] = None,
    capabilities:        Set[Role] = Set.empty,
    temperature:         Option[Double] = None,
    reasoningEffort:     Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])] =
    val attempts = AtomicInteger(0)
    attachAttemptCount(
      completeWithFallbacks("completeJsonWithHistory", () => attempts.incrementAndGet()) {
        _.completeJsonWithHistory(systemPrompt, conversationHistory, maxTokens, responseHint,
          capabilities, temperature, reasoningEffort)
      },
      attempts
    )

object FallbackCognitionProvider:
  private def causeChain(e: Throwable): List[Throwable] =
    // At most 9 throwables are walked, and the walk stops at a null cause. This keeps a cyclic
    // cause chain from looping forever.
    Iterator.iterate(e)(_.getCause).takeWhile(_ != null).take(9).toList

  /** Determines if an exception represents a transient error that warrants a fallback retry. */
  def isTransientError(e: Throwable): Boolean =
    val transient = causeChain(e).exists {
      case _: RateLimitException          => true
      case _: LlmCallTimeoutException         => true
      case _: org.apache.pekko.pattern.CircuitBreakerOpenException => true
      case _: ConnectException            => true
      case _: NoRouteToHostException      => true
      case _: org.apache.pekko.stream.StreamTcpException => true
      // Any 5xx status is transient. 4xx statuses are left to isConfigurationError.
      case h: LlmServerException         => h.statusCode >= 500
      case _                              => false
    }
    // The "503" substring is checked only on the outermost message. Any message containing it
    // counts, even one that is not a status code.
    transient || Option(e.getMessage).exists(_.contains("503"))

  /** Determines if an exception represents a 4xx configuration error where trying another
    * provider might succeed. */
  def isConfigurationError(e: Throwable): Boolean =
    // Only the first LlmServerException in the cause chain decides. A deeper one with a different
    // status is ignored.
    causeChain(e).collectFirst {
      case h: LlmServerException => RetryPolicy.isPermanentClientError(h.statusCode)
    }.getOrElse(false)

  def errorMessage(e: Throwable): String = Option(e.getMessage).getOrElse(errorTypeName(e))
  private def errorTypeName(e: Throwable): String = e.getClass.getSimpleName
