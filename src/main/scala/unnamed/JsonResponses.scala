package unnamed

import com.typesafe.scalalogging.Logger
import hefty.core.common.HeftyError
import io.circe.{Decoder, Encoder, Json}
import io.circe.parser.decode
import io.circe.syntax.*
import org.apache.pekko.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, MediaTypes, StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * The JSON helpers every route file uses: JSON bodies and error bodies, request decoding with circe,
 * and answering from the result of an actor ask or another future.
 */
object JsonResponses:

  /** Lets `complete` take a circe Json value directly. */
  given ToEntityMarshaller[Json] =
    Marshaller.StringMarshaller.wrap(MediaTypes.`application/json`)(_.noSpaces)

  /** An HttpResponse with the given JSON body and status. */
  def withStatus(json: Json, status: StatusCode): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, json.noSpaces))

  /** Completes with the value encoded as JSON, 200 unless another status is given. */
  def completeJson[T: Encoder](value: T, status: StatusCode = StatusCodes.OK): Route =
    complete(withStatus(value.asJson, status))

  /** An error body `{"error": message}`, 400 unless another status is given. */
  def errorResponse(message: String, status: StatusCode = StatusCodes.BadRequest): HttpResponse =
    withStatus(Json.obj("error" -> Json.fromString(message)), status)

  /** A HeftyError sent as its own JSON form with the given status. */
  def heftyError(error: HeftyError, status: StatusCode): HttpResponse =
    withStatus(error.toJson, status)

  /**
   * A HeftyError answered with the status of its kind: 401, 403, 400, 409, 404, 504 or 503, and
   * 500 for every other kind.
   */
  def failureResponse(error: HeftyError): HttpResponse =
    val status: StatusCode = error match
      case _: HeftyError.Unauthorized                            => StatusCodes.Unauthorized
      case _: HeftyError.Forbidden | _: HeftyError.PolicyRejected => StatusCodes.Forbidden
      case _: HeftyError.InvalidParams                           => StatusCodes.BadRequest
      case _: HeftyError.ConflictError                           => StatusCodes.Conflict
      case _: HeftyError.NotFound                                => StatusCodes.NotFound
      case _: HeftyError.TimeoutError                            => StatusCodes.GatewayTimeout
      case _: HeftyError.CognitionNotConfigured                  => StatusCodes.ServiceUnavailable
      case _                                                     => StatusCodes.InternalServerError
    heftyError(error, status)

  /** The same, under the name the error helpers share. */
  def errorResponse(error: HeftyError, status: StatusCode): HttpResponse =
    heftyError(error, status)

  /**
   * Decodes the request body as T with circe; a body that is not valid JSON for T is answered
   * with 400 and the decoding message.
   */
  def jsonEntity[T: Decoder](inner: T => Route): Route =
    entity(as[String]) { body =>
      decode[T](body) match
        case Right(value) => inner(value)
        case Left(error)  => complete(errorResponse(s"Invalid request body: ${error.getMessage}"))
    }

  /**
   * Runs the handler on the future's value. A failed future is logged with the operation's name
   * and answered with 500; a value the handler does not match is answered with 500 too.
   */
  def onAskResult[T](logger: Logger, future: => Future[T], operation: String)(handler: PartialFunction[T, Route]): Route =
    onComplete(future) {
      case Success(value) =>
        handler.applyOrElse(value, (other: T) => {
          logger.error("Unexpected response to {}: {}", operation, other)
          complete(errorResponse(s"Failed to $operation", StatusCodes.InternalServerError))
        })
      case Failure(e) =>
        logger.error(s"Failed to $operation: ${e.getMessage}", e)
        complete(errorResponse(s"Failed to $operation", StatusCodes.InternalServerError))
    }

  /** The same, with the handler passed as the fourth argument. */
  def onAskResult[T](logger: Logger, future: Future[T], operation: String, handler: PartialFunction[T, Route]): Route =
    onAskResult(logger, future, operation)(handler)
