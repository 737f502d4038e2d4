/*
 * Normalizes log messages by folding every rule over the text in order, each rule seeing the
 * previous rule's output. The one rule here targets a single logger's starvation warning and
 * replaces its varying housekeeper delta with a fixed placeholder, so repeated warnings read
 * identically.
 */
package unnamed

import LogRules.Rule

object HousekeeperRules {
  private val HousekeeperDeltaOpen: String = "(housekeeper delta="
  private val HousekeeperDeltaLiteral: String =
    "(housekeeper delta=‹duration›)"
  private val loggerName: String = "com.zaxxer.hikari.pool.HikariPool"
  private val templateFragment: String = "Thread starvation or clock leap detected"

  private val rules: List[Rule] = List(
    Rule(
      loggerName,
      templateFragment,
      // Replaces the varying housekeeper delta with a fixed placeholder
      message => {
        val openIdx = message.indexOf(HousekeeperDeltaOpen)
        if openIdx < 0 then None
        else {
          val closeIdx =
            // The closing parenthesis is searched for only after the marker, so "x (housekeeper
            // delta=5s) y" becomes "x (housekeeper delta=‹duration›) y"; an unclosed marker gives
            // None and the message stays unchanged.
            message.indexOf(')', openIdx + HousekeeperDeltaOpen.length)
          if closeIdx < 0 then None
          else
            Some(
              message.substring(0, openIdx) +
                HousekeeperDeltaLiteral +
                message.substring(closeIdx + 1)
            )
        }
      }
    )
  )

  def rewriteAll(logger: String, message: String): String =
    rules.foldLeft(message)((acc, rule) => rule.applyRule(logger, acc))

  def identity(message: String): String = message
}
