/*
 * Maps spend limits to and from JSON, writing both limit maps as objects of whole-number values.
 */
package unnamed

import io.circe.*

case class GatewayUsageSpendLimits(
    fiveHourly: Map[String, Long],
    fiveDaily: Map[String, Long]
)

object GatewayUsageSpendLimits {
  given Encoder[GatewayUsageSpendLimits] = Encoder.instance { r => Json.obj(
    "fiveHourly" -> Json.fromFields(r.fiveHourly.map { case (k, v) => (k, Json.fromLong(v)) }),
    "fiveDaily" -> Json.fromFields(r.fiveDaily.map { case (k, v) => (k, Json.fromLong(v)) })
  ) }
  given Decoder[GatewayUsageSpendLimits] = Decoder.instance { cursor => for {
    // Each field must be a JSON object whose values fit in a Long; a missing field or non-numeric
    // value fails the whole decode.
    fiveHourly <- cursor.downField("fiveHourly").as[Map[String, Long]]
    fiveDaily <- cursor.downField("fiveDaily").as[Map[String, Long]]
  } yield GatewayUsageSpendLimits(fiveHourly, fiveDaily)
  }
}
