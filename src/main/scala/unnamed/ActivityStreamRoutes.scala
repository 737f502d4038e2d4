/*
 * Serves an authenticated Server-Sent Events stream at `/api/v1/events` and builds its OpenAPI
 * description. Each GET authenticates the session, subscribes the caller's public key to the
 * `SseEventBus`, and completes with that source. A termination watcher logs how each client stream
 * ended. The OpenAPI path item is built once from shared docs helpers and returned by
 * `getOpenApiPaths`.
 */
package unnamed

import java.util.concurrent.TimeUnit

import scala.concurrent.ExecutionContext
import scala.util.{ Failure, Success }

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.marshalling.sse.EventStreamMarshalling.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging

/**
 * Pekko HTTP route for the Server-Sent Events (SSE) activity stream.
 *
 * Provides a real-time event stream of activity and initiative notifications.
 */
object ActivityStreamRoutes extends LazyLogging:
  import AuthDirectives.authenticateSession
  import OpenApiModels.{ ApiMediaType, ApiResponse, PathItem }
  import ServiceDefinitions.Services

  private val description =
    """Server-Sent Events endpoint for streaming real-time activity and initiative notifications.
Event types: `activity` (status/progress updates), `initiative` (status changes), `knowledge_import` (import progress for file import and platform shared-download).
A heartbeat comment is sent every 10 seconds. Clients should auto-reconnect on disconnection."""

  private val streamResponses = Map(
    "200" -> ApiResponse(
      description = "SSE stream established",
      content = Map("text/event-stream" -> ApiMediaType())
    )
  )
  /**
   * The map merge uses `++`, so a key present in both maps, such as a shared "200", would take the
   * shared error entry on the right.
   */
  private val responses = streamResponses ++ OpenApiDocs.errorResponses

  private val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/events" -> OpenApiDocs.pathItem(
      OpenApiDocs.operation(
        "SSE event stream",
        parameters = List(OpenApiDocs.lastEventIdParameter, OpenApiDocs.tokenParameter),
        responses = responses,
        security = OpenApiDocs.securityRequirements,
        description = description
      )
    )
  )

  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  /** Create routes for the activity event stream. */
  def activityStreamRoute(services: Services, bus: SseEventBus)(using ActorSystem[?], ExecutionContext): Route =
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    path("api" / "v1" / "events") {
      get {
        authenticateSession(services.sessionManager) { authContext =>
          val publicKey = authContext.identity.publicKey
          logger.info(s"SSE client connected: publicKey=$publicKey")
          // `watchTermination` passes the bus source through and adds a future that completes when
          // the client stream ends, whether normally or with an error.
          val source = bus.subscribe(publicKey).watchTermination() { (materializedValue, termination) =>
            termination.onComplete {
              case Success(_) =>
                logger.info(s"SSE client disconnected: publicKey=$publicKey")
              case Failure(e) =>
                val reason = e.getMessage
                // Messages mentioning an abrupt termination or the materializer count as
                // transport-level and are logged only at debug. A null message goes to the else
                // branch.
                if reason != null && (reason.contains("terminated abruptly") || reason.contains("materializer")) then
                  // Transport-level error, logged at debug level only
                  logger.debug(s"SSE client stream error: publicKey=$publicKey, error=$reason")
                else
                  // The public key and reason go only to debug; the warn line carries neither.
                  logger.debug(s"SSE client stream error [publicKey=$publicKey, error=$reason]")
                  logger.warn("SSE client stream error")
            }
            // Returning the bus's own materialized value keeps the source's materialized type
            // unchanged.
            materializedValue
          }
          // The `EventStreamMarshalling` import lets `complete` render this source as a
          // `text/event-stream` response.
          complete(source)
        }
      }
    }
