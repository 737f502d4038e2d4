/*
 * Reports a finished activity as an ActivityNotification, carrying its status, response text, loop
 * and action counts, optional usage figures, reasoning loops, truncation flag and optional finish
 * reason.
 */
package unnamed

case class CompleteNotification(activityId: String, private val conversationId: String, status: ActivityStatus, response: String,
                                private val loopCount: Int, private val actionCount: Int, private val usageStats: Option[UsageStats],
                                private val conversationUsageStats: Option[UsageStats], private val reasoningLoops: List[ReasoningLoop],
                                private val truncated: Boolean, private val finishReason: Option[String]) extends ActivityNotification {

  /**
   * A constant, so name gives "complete" whatever the field values.
   */
  private val notificationType = "complete"
  override def name: String = notificationType
}
