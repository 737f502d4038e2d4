/*
 * Turns throwables into HeftyError values, lifts Try results into Either, encodes errors as JSON
 * through their own toJson, and gives each error subtype a fixed integer code.
 */
package unnamed

import hefty.core.common.HeftyError
import hefty.core.common.HeftyError.*
import io.circe.*

import scala.util.{Failure, Success, Try}

object ErrorCodec:

  given Encoder[HeftyError] = Encoder.instance(_.toJson)

  def toHeftyError(e: Throwable): HeftyError = e match
    case e: HeftyError => e
    // Any non-HeftyError throwable becomes an InternalError that keeps its message and the
    // original as cause.
    case e => InternalError(e.getMessage, Some(e))

  def toEither[T](t: Try[T], f: Throwable => HeftyError): Either[HeftyError, T] = t match
    case Success(v) => Right(v)
    case Failure(e) => Left(f(e))

  /**
   * Codes follow case order from 0 to 17, so an InvalidParams yields 3 and an InternalError yields
   * 17.
   */
  def errorCode(e: HeftyError): Int = e match
    case _: Unauthorized => 0
    case _: Forbidden => 1
    case _: PolicyRejected => 2
    case _: InvalidParams => 3
    case _: ConflictError => 4
    case _: NotFound => 5
    case _: SessionError => 6
    case _: ConversationError => 7
    case _: InstrumentError => 8
    case _: KnowledgeError => 9
    case _: ResourceError => 10
    case _: InitiativeError => 11
    case _: CognitionError => 12
    case _: CognitionNotConfigured => 13
    case _: StorageError => 14
    case _: ConfigError => 15
    case _: TimeoutError => 16
    case _: InternalError => 17
