/*
 * Declares one abstract member that exposes text which may be absent.
 */
package unnamed

trait OptionalTextProvider {
  def text: Option[String]
}
