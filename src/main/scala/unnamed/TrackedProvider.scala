/*
 * Tracks whether one CognitionProvider may take requests, holding its availability in an atomic
 * reference that starts Available. allowRequest answers from that state, and recordSuccess or
 * recordFailure update it. A failure stores a Suspended value whose deadline is the clock plus a
 * delay picked by exception type, and whose counter grows while failures repeat. markHealthy and
 * markUnhealthy overwrite the state outright. The companion computes exponential backoff and finds
 * connection failures in a cause chain.
 */
package unnamed

import hefty.core.cognition.CognitionProvider

import java.util.concurrent.atomic.*

/** Internal per-provider tracking state.
  *
  * All mutable state uses `AtomicReference` and `AtomicInteger` for thread-safe updates. No synchronized blocks.
  *
  * @param provider
  *   The underlying CognitionProvider
  * @param label
  *   Human-readable label
  * @param clock
  *   Time source in milliseconds
  */
class TrackedProvider(val provider: CognitionProvider, val label: String, clock: () => Long):
  /**
   * Holds either Available or Suspended. Updates swap a whole new value, so readers never see a
   * half-written state.
   */
  private val health = AtomicReference[ProviderAvailability](ProviderAvailability.Available)
  private[unnamed] val emptyStreak = AtomicInteger(0)

  def getHealth(): ProviderAvailability = health.get()

  def allowRequest(): Boolean =
    health.get() match
      case ProviderAvailability.Available => true
      // A suspended provider is allowed again once its deadline has passed on the injected clock,
      // without any write to the state.
      case s: ProviderAvailability.Suspended => s.isExpiredAt(clock())

  def recordFailure(e: Throwable): Unit =
    // updateAndGet may re-run this function when threads race, so it only computes a new value
    // from `current` and the clock.
    health.updateAndGet: current =>
      val consecutive = current match
        // A failure while already suspended raises the counter, while a failure from Available
        // restarts it at 1.
        case s: ProviderAvailability.Suspended => s.consecutive + 1
        case _ => 1
      val (delayMs, reason) = e match
        case ex: RateLimitException =>
          // The multiplier stops growing after five steps and the delay is capped at 300000 ms.
          val rateLimitMs = math.min(ex.retryAfterMs * math.pow(1.5, math.min(consecutive - 1, 5).toDouble).toLong, 300000L)
          (rateLimitMs, s"Rate limited (retry after ${ rateLimitMs }ms)")
        case ex: LlmCallTimeoutException =>
          (TrackedProvider.backoffMs(consecutive), "Timeout")
        case _: org.apache.pekko.pattern.CircuitBreakerOpenException =>
          (60000L, "Circuit breaker open")
        // Permanent client errors are matched before the 5xx case, so they get the fixed
        // misconfiguration suspension, not backoff.
        case ex: LlmServerException if RetryPolicy.isPermanentClientError(ex.statusCode) =>
          (SuspensionDefaults.MisconfiguredSuspensionMs, s"Provider misconfigured (HTTP ${ ex.statusCode })")
        case ex: LlmServerException if ex.statusCode >= 500 =>
          (TrackedProvider.backoffMs(consecutive), s"Server error ${ ex.statusCode }")
        case _ if TrackedProvider.isConnectionFailure(e, 0) =>
          (TrackedProvider.backoffMs(consecutive), "Connection refused")
        case _ =>
          (TrackedProvider.backoffMs(consecutive), Option(e.getMessage).getOrElse(TrackedProvider.exceptionName(e)))
      ProviderAvailability.Suspended(clock() + delayMs, reason, consecutive)

  /**
   * Overwrites any current state and resets the counter to 1, so the next failure counts from 2.
   */
  def markUnhealthy(reason: String, durationMs: Long): Unit = health.set(ProviderAvailability.Suspended(clock() + durationMs, reason, 1))

  def recordSuccess(): Unit = health.updateAndGet:
    // Only a suspended state changes. An Available state is returned unchanged.
    case _: ProviderAvailability.Suspended => ProviderAvailability.Available
    case other => other

  def markHealthy(): Unit = health.set(ProviderAvailability.Available)

  def resetEmptyStreak(): Unit = emptyStreak.set(0)

  override def toString: String = s"TrackedProvider($label, ${ health.get() })"

object TrackedProvider:
  /**
   * Doubles from 60000 ms per consecutive failure: 1 gives 60000, 2 gives 120000, 3 gives 240000,
   * and 4 or more reach the 300000 cap.
   */
  private def backoffMs(consecutive: Int): Long = math.min(60000L * math.pow(2.0, math.min(consecutive - 1, 4).toDouble).toLong, 300000L)

  private def exceptionName(e: Throwable): String = e.getClass.getSimpleName

  /** Walks the cause chain (at most 9 levels) looking for a network connection failure. */
  @annotation.tailrec
  private def isConnectionFailure(t: Throwable, depth: Int): Boolean =
    // A null cause ends the chain. The depth limit stops the walk at depth 8, counting from 0.
    if t == null || depth > 8 then false
    else
      t match
        case _: java.net.ConnectException => true
        case _: java.net.NoRouteToHostException => true
        case _: java.net.UnknownHostException => true
        case _: org.apache.pekko.stream.StreamTcpException => true
        case _ => isConnectionFailure(t.getCause, depth + 1)
