/*
 * Holds one activity's description, result summary and success flag as a plain value.
 */
package unnamed

object ActivityResults {
  case class ActivityResult(
      description: String,
      resultSummary: String,
      success: Boolean
  )
}
