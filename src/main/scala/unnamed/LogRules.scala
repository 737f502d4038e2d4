/*
 * Pairs an exact logger name and a message fragment with a rewrite that runs only when both match;
 * a None result keeps the original text.
 */
package unnamed

object LogRules {
  final case class Rule(
    loggerName: String,
    templateFragment: String,
    rewrite: String => Option[String]
  ) {
    def applyRule(logger: String, message: String): String =
      if logger == loggerName && message.contains(templateFragment) then
        rewrite(message).getOrElse(message)
      else message
  }
}
