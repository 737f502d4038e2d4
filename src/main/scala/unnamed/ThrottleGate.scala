package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}

/**
 * Thread-safe rate-limit throttle gate.
 *
 * When any request detects a rate limit, call [[onThrottled]] to activate the gate.
 * All subsequent requests via [[runThrottled]] will be delayed until the cooldown expires.
 */
class ThrottleGate(system: ActorSystem[?]) extends LazyLogging:

  /**
   * Immutable throttle state snapshot.
   */
  final case class ThrottleState(
    throttledUntil: Long = 0L,
    consecutiveThrottles: Int = 0,
    lastThrottleAt: Long = 0L
  ):
    def isThrottled: Boolean = System.currentTimeMillis() < throttledUntil

    def remainingThrottleMillis: Long = math.max(0L, throttledUntil - System.currentTimeMillis())

  private val Resilience429Window: Long = 60_000L
  private val Throttle429CapSeconds: Long = 120L // 2 minutes

  private val state = new AtomicReference[ThrottleState](ThrottleState())

  /**
   * Activate the throttle gate. All requests will be delayed until the cooldown expires.
   * Each further throttle within [[Resilience429Window]] multiplies the delay by 1.5
   * (at most 1.5^5), capped at 120 seconds.
   * The counter resets after [[Resilience429Window]] of no throttles.
   */
  final def onThrottled(retryAfterMillis: Long): Unit =
    val now = System.currentTimeMillis()
    // The update function may be re-run when another thread changes the state first, so the
    // warning can be logged more than once. `now` is read once outside it, so every retry uses the
    // same time.
    state.updateAndGet: current =>
      // The first throttle has `lastThrottleAt` 0, so the gap exceeds the window and the count
      // starts at 1.
      val previousCount = if (now - current.lastThrottleAt < Resilience429Window) current.consecutiveThrottles else 0
      val count = previousCount + 1
      val effectiveDelay = if (count > 1) {
        // With a 10000ms hint and count 3: 1.5^2 = 2.25, giving 22500ms. Counts of 6 and above all
        // use 1.5^5 ≈ 7.59.
        val multiplier = math.pow(1.5, math.min(count - 1, 5))
        math.min((retryAfterMillis * multiplier).toLong, Throttle429CapSeconds * 1000L)
      } else retryAfterMillis
      val throttledUntil = now + effectiveDelay
      logger.warn("Rate limit throttle engaged for {}ms (consecutive={}, raw={}ms)", effectiveDelay, count, retryAfterMillis)
      ThrottleState(throttledUntil, count, now)

  /** Resets only the consecutive throttle counter without clearing the active cooldown window. */
  final def resetThrottleCount(): Unit =
    val _ = state.updateAndGet: current =>
      // Returns the same instance when the count is already zero. The cooldown end and last
      // throttle time are kept.
      if (current.consecutiveThrottles > 0) current.copy(consecutiveThrottles = 0) else current

  /**
   * Execute a function, delaying the start if the gate is currently throttled.
   */
  final def runThrottled[T](function: () => Future[T])
    (using context: ExecutionContext): Future[T] =
    val current = state.get()
    if (current.isThrottled) then
      val delay = current.remainingThrottleMillis
      logger.debug("Throttle gate: delaying request by {}ms", delay)
      val promise = Promise[T]()
      // With the parasitic context the task runs on the scheduler thread, so `function()` also
      // starts there.
      system.classicSystem.scheduler.scheduleOnce(delay.millis) {
        Future.delegate(function())(using ExecutionContext.parasitic).onComplete(promise.complete)
      }(using ExecutionContext.parasitic)
      promise.future
    else
      function()

  /** Current throttle status for diagnostics. */
  final def throttleStatus: ThrottleStatus =
    val current = state.get()
    ThrottleStatus(
      current.isThrottled,
      current.remainingThrottleMillis,
      current.consecutiveThrottles
    )
