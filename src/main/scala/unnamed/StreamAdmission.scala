/*
 * Caps the number of concurrently running streams at maxStreams. acquire hands out a StreamPermit
 * at once while a slot is free; otherwise it queues a waiter with a scheduled timeout. Releasing a
 * permit runs drainWaiters, which frees the slot and admits queued waiters by aged priority. The
 * counter and the queue change only under one shared lock. A timed-out waiter is removed from the
 * queue before its promise fails, so it cannot later be admitted.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.Cancellable
import org.apache.pekko.actor.typed.ActorSystem

import scala.collection.mutable
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}

class StreamAdmission(maxStreams: Int, agingIntervalMs: Long, agingStep: Int)(implicit system: ActorSystem[?]) extends LazyLogging {
  private val lock = new Object
  private var inFlight = 0

  /**
   * timeoutTask starts as an already-cancelled placeholder and is replaced while the lock is still
   * held, so drainWaiters never sees the placeholder for a queued waiter.
   */
  private final case class Waiter(promise: Promise[StreamPermit], priority: Int, enqueuedAt: Long, activityId: String, var timeoutTask: Cancellable)
  private val waiters = mutable.ListBuffer.empty[Waiter]

  private def effectivePriority(waiter: Waiter, now: Long): Int =
    BackoffCalculator.computeScaledPriority(waiter.priority, now - waiter.enqueuedAt, agingIntervalMs, agingStep)

  def acquire(timeout: Long, basePriority: Int, activityId: String): Future[StreamPermit] = {
    val promise = Promise[StreamPermit]()
    lock.synchronized {
      if (inFlight < maxStreams) {
        inFlight += 1
        promise.success(new StreamPermit(() => drainWaiters()))
      } else {
        val waiter = Waiter(promise, basePriority, System.currentTimeMillis(), activityId, Cancellable.alreadyCancelled)
        val timeoutRunnable: Runnable = () => {
          val evicted = lock.synchronized {
            val idx = waiters.indexWhere(_ eq waiter)
            if (idx >= 0) { waiters.remove(idx); true } else false
          }
          if (evicted) {
            logger.debug(s"[STREAM] admission queue timeout - activityId=$activityId")
            logger.warn(s"[STREAM] admission queue timeout after ${timeout}ms ($maxStreams stream permit(s)) — failing")
            promise.tryFailure(StreamAdmissionTimeoutException(maxStreams, timeout))
          }
        }
        // The timeout is armed before the waiter is queued. Both steps run under the lock, so the
        // waiter cannot be drained in between.
        val timeoutTask = system.classicSystem.scheduler.scheduleOnce(timeout.millis, timeoutRunnable)(ExecutionContext.parasitic)
        waiter.timeoutTask = timeoutTask
        waiters += waiter
      }
    }
    promise.future
  }

  private def drainWaiters(): Unit = {
    lock.synchronized {
      inFlight -= 1
      while (inFlight < maxStreams && waiters.nonEmpty) {
        val now = System.currentTimeMillis()
        // Priority is recomputed from the current wait time on every pass. maxBy keeps the first
        // maximum, so on equal effective priority the earliest-queued waiter wins.
        val nextIdx = waiters.zipWithIndex.maxBy { case (w, _) => effectivePriority(w, now) }._2
        val next = waiters.remove(nextIdx)
        next.timeoutTask.cancel()
        // inFlight is only counted back up when the promise accepts the permit; otherwise the loop
        // moves on to the next waiter.
        val admitted = next.promise.trySuccess(new StreamPermit(() => drainWaiters()))
        if (admitted) {
          inFlight += 1
          logger.debug(s"[STREAM] admitted waiting stream - basePriority=${next.priority}, effectivePriority=${effectivePriority(next, now)}, waitedMs=${now - next.enqueuedAt}, activity=${next.activityId}")
        }
      }
    }
  }
}
