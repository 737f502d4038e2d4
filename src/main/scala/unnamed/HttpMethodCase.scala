package unnamed

import scala.runtime.EnumValue

/**
 * toString returns the name as given, which the JSON encoder writes verbatim.
 */
final class HttpMethodCase(name: String, val ordinal: Int) extends HttpMethod2 with EnumValue {
  override def productPrefix: String = name
  override def toString: String = name
}
