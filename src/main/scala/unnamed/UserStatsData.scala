/*
 * Holds one user's usage counters and encodes them with circe as a flat JSON object whose keys
 * match the field names. The two maps become nested JSON objects.
 */
package unnamed

import io.circe.*

case class UserStatsData(
  promptTokens: Int,
  completionTokens: Int,
  totalTokens: Int,
  activityCount: Int,
  actionCount: Int,
  totalActionDurationMs: Long,
  llmCallCount: Int,
  instrumentUsage: Map[String, Int],
  learningCounts: Map[String, Int]
)

object UserStatsData {
  private val empty = UserStatsData(0, 0, 0, 0, 0, 0L, 0, Map.empty, Map.empty)

  /**
   * Each map entry becomes a field, so Map("x" -> 2) encodes as {"x":2}, with key order following
   * map iteration. The duration uses fromLong so values beyond the Int range survive.
   */
  given Encoder[UserStatsData] = Encoder.instance { s =>
    Json.obj(
      "promptTokens" -> Json.fromInt(s.promptTokens),
      "completionTokens" -> Json.fromInt(s.completionTokens),
      "totalTokens" -> Json.fromInt(s.totalTokens),
      "activityCount" -> Json.fromInt(s.activityCount),
      "actionCount" -> Json.fromInt(s.actionCount),
      "totalActionDurationMs" -> Json.fromLong(s.totalActionDurationMs),
      "llmCallCount" -> Json.fromInt(s.llmCallCount),
      "instrumentUsage" -> Json.fromFields(s.instrumentUsage.map { case (k, v) => k -> Json.fromInt(v) }),
      "learningCounts" -> Json.fromFields(s.learningCounts.map { case (k, v) => k -> Json.fromInt(v) })
    )
  }
}
