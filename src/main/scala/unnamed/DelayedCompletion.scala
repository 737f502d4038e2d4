package unnamed

import scala.concurrent.Future
import scala.concurrent.Promise
import scala.util.control.NonFatal

final class DelayedCompletion(
    promise: Promise[List[Vector[Float]]],
    f: () => Future[List[Vector[Float]]]
) extends Runnable:
  /**
   * Runs f on the scheduler thread; the promise mirrors f's future, or fails with what f throws.
   */
  override def run(): Unit =
    try promise.completeWith(f())
    catch case NonFatal(e) => promise.failure(e)
