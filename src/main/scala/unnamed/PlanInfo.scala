/*
 * Gives PlanInfo a circe JSON codec whose object keys match the case class fields one for one, and
 * passes the nested limits object to the PlanLimits codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax._
import unnamed.PlanLimits.given

case class PlanInfo(
  slug: String,
  name: String,
  limits: PlanLimits
)

/**
 * Every field is required, but fields missing inside "limits" fall back to
 * PlanLimits.Default.
 */
object PlanInfo {
  given Encoder[PlanInfo] = Encoder.instance { v =>
    Json.obj(
      "slug" -> Json.fromString(v.slug),
      "name" -> Json.fromString(v.name),
      "limits" -> v.limits.asJson
    )
  }

  given Decoder[PlanInfo] = Decoder.instance { cursor =>
    for {
      slug <- cursor.downField("slug").as[String]
      name <- cursor.downField("name").as[String]
      // The decoder comes from the imported PlanLimits givens; if it fails, the whole PlanInfo
      // decode fails.
      limits <- cursor.downField("limits").as[PlanLimits]
    } yield PlanInfo(slug, name, limits)
  }
}
