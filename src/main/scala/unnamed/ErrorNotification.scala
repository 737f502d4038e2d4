package unnamed

/** Activity notification indicating failure. */
final case class ErrorNotification(
    activityId: String,
    private val conversationId: String,
    private val status: ActivityStatus,
    partial: Option[String],
    error: ErrorInfo
) extends ActivityNotification:
  /**
   * Always "error", whatever status is, so `type` never varies between instances.
   */
  private val notificationType: String = "error"

  /** Get notification type identifier. */
  override def name: String = notificationType
