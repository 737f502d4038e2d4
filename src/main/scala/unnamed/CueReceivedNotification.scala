/*
 * Models a single-cue notification whose name is its fixed notificationType, cue_received.
 */
package unnamed

/** A cue was received. */
case class CueReceivedNotification(
    activityId: String,
    conversationId: String,
    cue: String,
) extends ActivityNotification {
  val notificationType: String = "cue_received"
  def name: String = notificationType
}
