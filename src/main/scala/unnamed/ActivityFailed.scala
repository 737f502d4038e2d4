/*
 * Activity event carrying an error message for an external thread and conversation.
 */
package unnamed

final case class ActivityFailed(externalThreadId: String, error: String, conversationId: String) extends ActivityEvent
