package unnamed

import io.circe.Json
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.complete
import org.apache.pekko.http.scaladsl.server.RejectionHandler

/** Rejection handling for the server's routes. */
object RejectionHandlers:

  /**
   * Pekko's default handling (404 for unmatched paths, 405, 400 ...), with each plain-text message
   * sent as the JSON error body `{"error": message}` that the routes use; the auth directives'
   * UnauthorizedRejection is answered with 401.
   */
  val defaultHandler: RejectionHandler =
    RejectionHandler.newBuilder()
      .handle { case AuthModels.UnauthorizedRejection(message) => complete(HttpResponse(StatusCodes.Unauthorized, entity = message)) }
      .result()
      .withFallback(RejectionHandler.default)
      .mapRejectionResponse {
        case res @ HttpResponse(_, _, entity: HttpEntity.Strict, _) if entity.contentType != ContentTypes.`application/json` =>
          val message = entity.data.utf8String
          res.withEntity(HttpEntity(ContentTypes.`application/json`, Json.obj("error" -> Json.fromString(message)).noSpaces))
        case other => other
      }
