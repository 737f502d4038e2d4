/*
 * Records an activity's success flag, response text and duration in milliseconds.
 */
package unnamed

case class ActivityOutcome(
  success: Boolean,
  response: String,
  durationMs: Long
)
