package unnamed

/**
 * Notification that an activity was stopped.
 *
 * @param activityId The stopped activity
 * @param conversationId The conversation the activity is running in
 * @param reason Reason for stopping
 */
final case class StoppedNotification(
  activityId: String,
  conversationId: String,
  reason: String
) extends ActivityNotification {
  /**
   * Must stay equal to the notificationType literal that StoppedNotificationCodec merges into the
   * JSON.
   */
  private val notificationType = "stopped"
  override def name: String = notificationType
}
