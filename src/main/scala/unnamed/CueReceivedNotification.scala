package unnamed

/** A cue was received. */
case class CueReceivedNotification(
    activityId: String,
    conversationId: String,
    cue: String,
) extends ActivityNotification {
  /**
   * Fixed per class; this value separates it from cue_consumed notifications.
   */
  override val notificationType: String = "cue_received"
}
