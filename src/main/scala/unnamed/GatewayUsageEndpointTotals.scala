/*
 * Holds token counts and cost and spend amounts, all as Long, for one endpoint type, with circe
 * codecs that map each field to a JSON key of the same name. Encoding writes all five keys, and
 * decoding needs all five.
 */
package unnamed

import io.circe.*

case class GatewayUsageEndpointTotals(
  endpointType: String,
  promptTokens: Long,
  completionTokens: Long,
  costUnits: Long,
  spendUnits: Long
)

object GatewayUsageEndpointTotals {
  given Encoder[GatewayUsageEndpointTotals] = Encoder.instance { totals =>
    Json.obj(
      "endpointType" -> Json.fromString(totals.endpointType),
      "promptTokens" -> Json.fromLong(totals.promptTokens),
      "completionTokens" -> Json.fromLong(totals.completionTokens),
      "costUnits" -> Json.fromLong(totals.costUnits),
      "spendUnits" -> Json.fromLong(totals.spendUnits)
    )
  }

  given Decoder[GatewayUsageEndpointTotals] = Decoder.instance { cursor =>
    // The for-comprehension stops at the first failure: if promptTokens is missing or not a
    // number, the later fields are not read and that field's DecodingFailure is returned.
    for {
      endpointType <- cursor.downField("endpointType").as[String]
      promptTokens <- cursor.downField("promptTokens").as[Long]
      completionTokens <- cursor.downField("completionTokens").as[Long]
      costUnits <- cursor.downField("costUnits").as[Long]
      spendUnits <- cursor.downField("spendUnits").as[Long]
    } yield GatewayUsageEndpointTotals(
      endpointType,
      promptTokens,
      completionTokens,
      costUnits,
      spendUnits
    )
  }

}
