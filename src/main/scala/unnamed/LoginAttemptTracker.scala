/*
 * Counts failed logins per key in a concurrent map and locks a key for a fixed window once the
 * failures reach maxAttempts; reset removes the key entirely.
 */
package unnamed

import java.time.{Duration, Instant}
import java.util.concurrent.ConcurrentHashMap

final class LoginAttemptTracker(maxAttempts: Int, lockoutWindow: Duration):
  private final case class State(count: Int, lockedUntil: Option[Instant])

  private val states = ConcurrentHashMap[String, State]()

  def isLocked(key: String, now: Instant): Boolean =
    Option(states.get(key)).exists(_.lockedUntil.exists(_.isAfter(now)))

  def recordFailure(key: String, now: Instant): Boolean =
    // The update runs atomically per key, and a state whose lock has already expired is dropped,
    // so counting restarts from one.
    val updated = states.compute(key, (_: String, prev: State) => {
      val current = Option(prev)
        .filterNot(_.lockedUntil.exists(!_.isAfter(now)))
      val nextCount = current.map(_.count).getOrElse(0) + 1
      val lockUntil =
        // With maxAttempts 3, the third failure locks the key; each further failure while locked
        // moves lockedUntil later.
        if nextCount >= maxAttempts then Some(now.plusSeconds(lockoutWindow.toSeconds))
        else current.flatMap(_.lockedUntil)
      State(nextCount, lockUntil)
    })
    updated.lockedUntil.isDefined

  /** A successful login clears the failures counted so far. */
  def reset(key: String): Unit =
    states.remove(key): Unit
