/*
 * Pairs a user's identity with their stats and encodes both as one JSON object, using the imported
 * UserStatsData encoder for "stats".
 */
package unnamed

import io.circe.{Encoder, Json}
import io.circe.syntax.*
import UserStatsData.given

final case class UserStatsPayload(userKey: String, displayName: Option[String], stats: UserStatsData)

object UserStatsPayload {
  /**
   * An absent displayName is written as an explicit JSON null rather than dropped.
   */
  given Encoder[UserStatsPayload] = Encoder.instance[UserStatsPayload] { userStatsPayload =>
    Json.obj(
      "userKey"     -> Json.fromString(userStatsPayload.userKey),
      "displayName" -> userStatsPayload.displayName.fold(Json.Null)(Json.fromString),
      "stats"       -> userStatsPayload.stats.asJson
    )
  }
}
