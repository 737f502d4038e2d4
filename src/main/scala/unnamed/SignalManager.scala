/*
 * Keeps per-activity stop flags, queued cue strings and stop promises. requestStop sets the flag
 * and completes the activity's promise, creating one already completed if none exists, so later
 * awaitStop callers still resolve; drainPendingCues empties the cue queue and leaves the flag as
 * it is.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{Future, Promise}

/** Stop flags, stop waiters and pending cues of the running activities. */
object SignalManager {
  final case class SignalState(
      stopRequested: Boolean = false,
      pendingCues: List[String] = List.empty
  )
}

class SignalManager extends LazyLogging {
  import SignalManager.SignalState

  private[unnamed] val signals = new ConcurrentHashMap[String, SignalState]()
  private[unnamed] val stopWaiters = new ConcurrentHashMap[String, Promise[Unit]]()

  def requestStop(activityId: String): Boolean = {
    var hadSignal = false

    // Queued cues are carried over. hadSignal is true whenever any state existed, for example
    // after addPendingCue alone, not only after an earlier stop.
    signals.compute(
      activityId,
      (_, current) => {
        val currentOption = Option(current)
        hadSignal = currentOption.isDefined
        val existing = currentOption.getOrElse(SignalState())
        SignalState(stopRequested = true, pendingCues = existing.pendingCues)
      }
    )

    var waiterExisted = true
    val promise = stopWaiters.computeIfAbsent(
      activityId,
      _ => {
        waiterExisted = false
        Promise[Unit]()
      }
    )

    // trySuccess returns false when an earlier stop already completed the promise, so repeated
    // stops log nothing.
    val completed = promise.trySuccess(())
    if (waiterExisted && completed) {
      logger.debug("Completed registered stop waiter for activity {}", activityId)
    }

    hadSignal
  }

  def awaitStop(activityId: String): Future[Unit] = {
    if (isStopRequested(activityId)) {
      logger.debug("Registered stop waiter for already-stopped activity {}", activityId)
      Future.unit
    } else {
      stopWaiters.computeIfAbsent(activityId, _ => Promise[Unit]()).future
    }
  }

  def isStopRequested(activityId: String): Boolean = {
    val current = signals.get(activityId)
    current != null && current.stopRequested
  }

  def addPendingCue(activityId: String, cue: String): Unit = {
    signals.compute(
      activityId,
      (_, current) => {
        val existing = Option(current).getOrElse(SignalState())
        SignalState(existing.stopRequested, existing.pendingCues :+ cue)
      }
    )
  }

  def drainPendingCues(activityId: String): List[String] = {
    var drained: List[String] = List.empty

    // With no entry the function never runs and an empty list is returned; drained cues keep their
    // arrival order.
    signals.computeIfPresent(
      activityId,
      (_, current) => {
        drained = current.pendingCues
        SignalState(current.stopRequested, List.empty)
      }
    )

    drained
  }
}
