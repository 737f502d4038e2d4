/*
 * Exception for a stopped activity; its reason defaults to the user-stop text and is included in
 * the message.
 */
package unnamed

final class ActivityStoppedException(activityId: String, val reason: String = UserStopReason.describe)
    extends Exception(s"Activity $activityId stopped: $reason")
