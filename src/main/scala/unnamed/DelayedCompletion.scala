package unnamed

import scala.concurrent.Future
import scala.concurrent.Promise

final class DelayedCompletion(
    promise: Promise[List[Vector[Float]]],
    f: () => Future[List[Vector[Float]]]
) extends Runnable:
  /**
   * Runs f on the scheduler thread; the promise mirrors f's future.
   */
  override def run(): Unit =
    promise.completeWith(f())
