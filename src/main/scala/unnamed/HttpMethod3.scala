package unnamed

import io.circe.{Decoder, Encoder}

import scala.util.Try

object HttpMethod3 {
  val GET: HttpMethod2 = HttpMethodCase("GET", 0)
  val POST: HttpMethod2 = HttpMethodCase("POST", 1)
  val PUT: HttpMethod2 = HttpMethodCase("PUT", 2)
  val DELETE: HttpMethod2 = HttpMethodCase("DELETE", 3)
  val PATCH: HttpMethod2 = HttpMethodCase("PATCH", 4)

  /**
   * Writes the name from toString, so decoding "post" then encoding gives "POST".
   */
  implicit lazy val encoder: Encoder[HttpMethod2] = Encoder.encodeString.contramap[HttpMethod2](_.toString)
  /**
   * An unknown name becomes a Left carrying invalidMessage instead of an escaping exception.
   */
  implicit lazy val decoder: Decoder[HttpMethod2] = Decoder.decodeString.emap(s => Try(fromString(s)).toOption.toRight(invalidMessage(s)))

  // Case-insensitive lookup; throws for names that are not a known method
  private def fromString(s: String): HttpMethod2 = {
    val s1 = s.toUpperCase
    s1 match {
      case "GET" => GET
      case "PUT" => PUT
      case "POST" => POST
      case "PATCH" => PATCH
      case "DELETE" => DELETE
      case s1 => throw new IllegalArgumentException(s"enum hefty.core.instrument.dynamic.HttpMethod has no case with name: $s1")
    }
  }

  private def invalidMessage(s: String): String = s"Invalid HTTP method: $s"
}
