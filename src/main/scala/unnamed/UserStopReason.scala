/*
 * Supplies the fixed reason text that ActivityStoppedException uses by default.
 */
package unnamed

object UserStopReason {
  def describe: String = "User requested stop"
}
