/*
 * Converts an account record of plan, plugin names and string-keyed credit usage to and from JSON
 * with circe, reusing the imported PlanInfo and CreditUsageEntry givens.
 */
package unnamed

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*
import unnamed.CreditUsageEntry.given
import unnamed.PlanInfo.given

/**
 * All three fields must be present in JSON; see AccountInfo.
 */
case class AccountInfo(
  plan: PlanInfo,
  purchasedPlugins: List[String],
  credits: Map[String, CreditUsageEntry]
)

object AccountInfo {
  given Encoder[AccountInfo] = Encoder.instance[AccountInfo]{
    h => Json.obj(
      "plan" -> h.plan.asJson,
      "purchasedPlugins" -> Json.fromValues(h.purchasedPlugins.map(Json.fromString)),
      "credits" -> Json.fromFields(h.credits.map { case (k, v) => k -> v.asJson })
    )
  }

  given Decoder[AccountInfo] = Decoder.instance[AccountInfo]{
    cursor => for {
      plan <- cursor.downField("plan").as[PlanInfo]
      purchasedPlugins <- cursor.downField("purchasedPlugins").as[List[String]]
      // Decoding stops at the first missing or mistyped field, checked as plan, purchasedPlugins,
      // credits; a bad credits entry surfaces only if both earlier fields decode.
      credits <- cursor.downField("credits").as[Map[String, CreditUsageEntry]]
    } yield AccountInfo(plan, purchasedPlugins, credits)
  }

}
