/*
 * Holds deferred work as a thunk returning a Future, with its priority, Promise and enqueue time;
 * nowMillis reads wall-clock milliseconds.
 */
package unnamed

import scala.concurrent.{Future, Promise}

final case class QueuedRequest[T](
  id: Long,
  priority: Int,
  activityId: String,
  work: () => Future[T],
  promise: Promise[T],
  enqueuedAt: Long
)

object QueuedRequest:
  def nowMillis: Long = System.currentTimeMillis()
