/*
 * Timer task that fails the timeout promise with a TimeoutException, which JsonRequestBroker maps
 * to its timeout result.
 */
package unnamed

import io.circe._
import java.util.TimerTask
import java.util.concurrent.TimeoutException
import scala.concurrent.Promise

final class TimeoutTask(timeoutPromise: Promise[Json], prefix: String) extends TimerTask {

  override final def run(): Unit = {
    timeoutPromise.tryFailure(new TimeoutException(s"User ${prefix} timeout"))
    ()
  }
}
