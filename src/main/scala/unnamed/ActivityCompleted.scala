/*
 * Activity event carrying a response for an external thread and conversation.
 */
package unnamed

final case class ActivityCompleted(externalThreadId: String, response: String, conversationId: String) extends ActivityEvent
