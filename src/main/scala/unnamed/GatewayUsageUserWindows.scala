/*
 * Converts two lists of endpoint totals, under the keys fiveHourly and fiveDaily, to and from JSON
 * with circe, using the GatewayUsageEndpointTotals codecs for each element.
 */
package unnamed

import io.circe.*
import io.circe.syntax.*

case class GatewayUsageUserWindows(
  fiveHourly: List[GatewayUsageEndpointTotals],
  fiveDaily: List[GatewayUsageEndpointTotals]
)

object GatewayUsageUserWindows {
  given Encoder[GatewayUsageUserWindows] = Encoder.instance { r => Json.obj(
    "fiveHourly" -> Json.fromValues(r.fiveHourly.map(_.asJson)),
    "fiveDaily" -> Json.fromValues(r.fiveDaily.map(_.asJson))
  ) }
  /**
   * Decoding stops at the first failure, so a missing or non-array field rejects the whole object.
   */
  given Decoder[GatewayUsageUserWindows] = Decoder.instance { cursor => for {
    fiveHourly <- cursor.downField("fiveHourly").as[List[GatewayUsageEndpointTotals]]
    fiveDaily <- cursor.downField("fiveDaily").as[List[GatewayUsageEndpointTotals]]
  } yield GatewayUsageUserWindows(fiveHourly, fiveDaily)
  }
}
