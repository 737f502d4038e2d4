/*
 * Defines the event raised when a conversation activity updates knowledge, with per-kind counts
 * and their total.
 */
package unnamed

import java.time.Instant

object KnowledgeEvents:
  
  case class KnowledgeUpdatedEvent(
    conversationId: String,
    activityId: String,
    timestamp: Instant,
    skillCount: Int,
    antipatternCount: Int,
    entityCount: Int
  ):
    def totalCount: Int = skillCount + antipatternCount + entityCount
