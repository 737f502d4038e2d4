package unnamed

import io.circe.{Encoder, Json}
import io.circe.syntax.*
import UserStatsData.given

object UserStatsPayloadCompanion {
  given Encoder[UserStatsPayload] = Encoder.instance[UserStatsPayload] { userStatsPayload =>
    // A missing displayName is written as an explicit JSON null rather than omitted; stats relies
    // on the imported UserStatsData encoder.
    Json.obj(
      "userKey"     -> Json.fromString(userStatsPayload.userKey),
      "displayName" -> userStatsPayload.displayName.fold(Json.Null)(Json.fromString),
      "stats"       -> userStatsPayload.stats.asJson
    )
  }
}
