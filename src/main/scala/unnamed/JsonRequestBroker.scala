/*
 * Matches outgoing requests to later JSON replies: sendRequest stores a promise under a new id,
 * links it both ways to an activity and races it against a timer, while completeRequest fulfils it
 * and cancelActivity fails it.
 */
package unnamed

import hefty.core.instrument.InstrumentResult
import io.circe._
import io.circe.parser._
import java.util.Timer
import java.util.concurrent.{ConcurrentHashMap, TimeoutException}
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

object JsonRequestBroker {
  private val pendingRequests = new ConcurrentHashMap[String, Promise[Json]]()
  private val activityRequests = new ConcurrentHashMap[String, String]()
  private val requestActivities = new ConcurrentHashMap[String, String]()

  def parseJson(s: String): Json =
    // If the whole string fails to parse, the first brace-delimited span is tried, so "ok {"a":1}"
    // gives {"a":1}, and otherwise an empty object.
    parse(s.trim).getOrElse(parseEmbeddedJson(s))

  def completeRequest(requestId: String, json: Json): Boolean =
    // False when the id was never pending or was already completed, timed out or cancelled.
    removePendingRequest(requestId).exists { promise =>
      promise.trySuccess(json)
      true
    }

  def requestForActivity(activityId: String): Option[String] =
    Option(activityRequests.get(activityId))

  def activityForRequest(requestId: String): Option[String] =
    Option(requestActivities.get(requestId))

  def sendRequest(
    requestPrefix: String,
    activityId: String,
    requestTimeBudgetMs: Long,
    onSuccess: Json => InstrumentResult,
    timeoutResult: => InstrumentResult,
    errorResult: Throwable => InstrumentResult
  )(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    // For example, prefix "ask", activity "a1" at 42 ms gives "ask_a1_42".
    val requestId = s"${requestPrefix}_${activityId}_${System.currentTimeMillis()}"
    val promise = Promise[Json]()
    pendingRequests.put(requestId, promise)
    // A previous request of the same activity loses its back-reference
    Option(activityRequests.put(activityId, requestId)).foreach(requestActivities.remove)
    requestActivities.put(requestId, activityId)

    val timeoutPromise = Promise[Json]()
    val timer = new Timer(true)
    // The timer runs as a daemon, so a pending timeout doesn't keep the JVM alive.
    timer.schedule(new TimeoutTask(timeoutPromise, requestPrefix), requestTimeBudgetMs)

    Future.firstCompletedOf(Seq(promise.future, timeoutPromise.future)).transform { result =>
      timer.cancel()
      // The conditional remove keeps a newer request's link for the same activity intact.
      if (activityRequests.remove(activityId, requestId)) requestActivities.remove(requestId)

      result match {
        case Success(json) =>
          Success(onSuccess(json))

        case Failure(_: TimeoutException) =>
          // Removing the real promise makes a late completeRequest return false.
          removePendingRequest(requestId).foreach(_.tryFailure(new RuntimeException("Request cancelled")))
          Success(timeoutResult)

        case Failure(ex) =>
          Success(errorResult(ex))
      }
    }
  }

  /**
   * Failing the pending promise resolves sendRequest's future through errorResult; unknown
   * activities are ignored.
   */
  def cancelActivity(activityId: String): Unit =
    Option(activityRequests.remove(activityId)).foreach { requestId =>
      requestActivities.remove(requestId)
      Option(pendingRequests.remove(requestId)).foreach(_.tryFailure(new RuntimeException("Activity stopped")))
    }

  /**
   * Also drops the request's back-reference to its activity.
   */
  private def removePendingRequest(requestId: String): Option[Promise[Json]] = {
    val promise = Option(pendingRequests.remove(requestId))
    requestActivities.remove(requestId)
    promise
  }

  private def emptyJson: Json = Json.obj()

  private def parseEmbeddedJson(s: String): Json =
    "\\{[^}]+\\}".r
      .findFirstIn(s.trim)
      .flatMap(candidate => parse(candidate).toOption)
      .getOrElse(emptyJson)
}
