/*
 * Fetches a provider's model list over HTTP and turns it into OpenAiCompatibleModel values,
 * reducing any failure to an empty list. listModels builds the request from OpenAiProvider's URL
 * and headers and races it against a promise completed by the scheduler. handleResponse drops
 * non-success bodies and buffers success bodies in full. parseModels then reads the "data" array,
 * and modelFromJson keeps only the entries that have a string id.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.stream.Materializer

import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}

object OpenAiCompatibleModelLister:
  /** Default timeout when listing models from an OpenAI-compatible endpoint. */
  def defaultTimeout: FiniteDuration = 8.seconds

/**
 * Lists models from an OpenAI-compatible provider.
 *
 * Failures and timeouts degrade to an empty list.
 */
class OpenAiCompatibleModelLister(
  baseUrl: String,
  apiKey: Option[String],
  system: ActorSystem[?],
) extends LazyLogging:
  /**
   * Runs the flatMap, recover and map callbacks below on the actor system's executor.
   */
  private given ExecutionContext = system.executionContext
  private val http = Http(system.classicSystem)

  /**
   * HTTP errors, bad statuses and bad JSON all become Nil, so the caller gets an empty list rather
   * than a failed Future. The request keeps running after the timeout wins.
   */
  def listModels(timeout: FiniteDuration): Future[List[OpenAiCompatibleModel]] =
    val url = OpenAiProvider.modelsUrl(baseUrl)
    val uri = Uri(url)
    val headers = OpenAiProvider.buildHeaders(apiKey)

    val request = HttpRequest(uri = uri, headers = headers)
    // Race the request against a scheduled fallback so a timeout yields an empty list.
    val timeoutPromise = Promise[List[OpenAiCompatibleModel]]()
    // With an 8-second timeout, a listing that arrives at 9 seconds is ignored, because the caller
    // has already received Nil.
    system.scheduler.scheduleOnce(timeout, () => timeoutPromise.trySuccess(Nil))(using ExecutionContext.parasitic)

    Future.firstCompletedOf(List(
      http.singleRequest(request)
        .flatMap(response => handleResponse(url, response))
        .recover { case e =>
          logger.warn(s"Failed to list models from $url: ${e.getMessage}")
          Nil
        },
      timeoutPromise.future,
    ))

  private def handleResponse(url: String, response: HttpResponse): Future[List[OpenAiCompatibleModel]] =
    if !response.status.isSuccess() then
      // Pekko expects every response entity to be consumed, so the unread body is discarded to
      // free the connection.
      response.entity.discardBytes()(using Materializer.matFromSystem(using system))
      logger.warn(s"Model listing from $url failed with HTTP ${response.status.intValue}")
      Future.successful(Nil)
    else
      // The 30-second buffering limit is separate from the listing timeout, and the outer race
      // still caps how long the caller waits.
      response.entity.toStrict(30.seconds)(using Materializer.matFromSystem(using system)).map: strict =>
        parseModels(url, strict.data.utf8String)

  private def parseModels(url: String, body: String): List[OpenAiCompatibleModel] =
    val models = parser.parse(body) match
      case Right(json) =>
        json.hcursor.get[List[io.circe.Json]]("data") match
          // Entries without a string id are dropped, so [{"id":"a"},{"name":"b"}] yields one
          // model.
          case Right(items) => items.flatMap(modelFromJson)
          case Left(failure) =>
            logger.warn(s"Model listing from $url has no usable data field: ${failure.message}")
            Nil
      case Left(failure) =>
        logger.warn(s"Failed to parse model listing from $url: ${failure.message}")
        Nil
    logger.debug(s"Listed ${models.size} models from $url (apiKey supplied: ${apiKey.isDefined})")
    models

  private def modelFromJson(json: io.circe.Json): Option[OpenAiCompatibleModel] =
    json.hcursor.get[String]("id").toOption.map: id =>
      // For example, created 0 becomes "1970-01-01T00:00:00Z", while a missing or non-integer
      // created gives None.
      val created = json.hcursor.get[Long]("created").toOption.map: seconds =>
        // OpenAI-style providers report `created` as UNIX seconds.
        Instant.ofEpochSecond(seconds).toString
      OpenAiCompatibleModel(name = id, modifiedAt = created)
