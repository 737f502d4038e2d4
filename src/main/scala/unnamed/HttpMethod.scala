/*
 * Defines five HTTP methods as hand-written enum values, each carrying its upper-case name and
 * ordinal. Circe codecs write a method as that name and read it back from a string without regard
 * to case.
 */
package unnamed

import io.circe.{Decoder, Encoder}

import scala.reflect.Enum
import scala.runtime.EnumValue
import scala.util.Try

sealed abstract class HttpMethod extends Enum

final class HttpMethodCase(name: String, val ordinal: Int) extends HttpMethod with EnumValue {
  override def productPrefix: String = name
  override def toString: String = name
}

object HttpMethod {
  val GET: HttpMethod = HttpMethodCase("GET", 0)
  val POST: HttpMethod = HttpMethodCase("POST", 1)
  val PUT: HttpMethod = HttpMethodCase("PUT", 2)
  val DELETE: HttpMethod = HttpMethodCase("DELETE", 3)
  val PATCH: HttpMethod = HttpMethodCase("PATCH", 4)

  implicit lazy val encoder: Encoder[HttpMethod] = Encoder.encodeString.contramap[HttpMethod](_.toString)
  /**
   * An exception from fromString becomes a decoding failure rather than escaping: "patch" decodes
   * to PATCH, while "head" gives Left("Invalid HTTP method: head").
   */
  implicit lazy val decoder: Decoder[HttpMethod] = Decoder.decodeString.emap(s => Try(fromString(s)).toOption.toRight(invalidMessage(s)))

  // Case-insensitive lookup; throws for names that are not a known method
  private def fromString(s: String): HttpMethod = {
    s.toUpperCase match {
      case "GET" => GET
      case "PUT" => PUT
      case "POST" => POST
      case "PATCH" => PATCH
      case "DELETE" => DELETE
      case other => throw new IllegalArgumentException(s"enum hefty.core.instrument.dynamic.HttpMethod has no case with name: $other")
    }
  }

  private def invalidMessage(s: String): String = s"Invalid HTTP method: $s"
}
