/*
 * Groups one gateway key id with a list of per-endpoint totals and gives the pair circe codecs
 * that reuse the totals codecs.
 */
package unnamed

import io.circe.*
import io.circe.syntax.*

case class GatewayUsageKeyMonthly(
  gatewayKeyId: String,
  monthly: List[GatewayUsageEndpointTotals]
)

object GatewayUsageKeyMonthly:
  given Encoder[GatewayUsageKeyMonthly] =
    Encoder.instance { n =>
      // The totals encoder is passed by its compiler-generated given name, so renaming that given
      // breaks this call; an empty list encodes as [].
      Json.obj(
        "gatewayKeyId" -> Json.fromString(n.gatewayKeyId),
        "monthly" -> Json.fromValues(n.monthly.map(l => l.asJson(using GatewayUsageEndpointTotals.given_Encoder_GatewayUsageEndpointTotals))),
      )
    }

  given Decoder[GatewayUsageKeyMonthly] =
    Decoder.instance { c =>
      for
        gatewayKeyId <- c.downField("gatewayKeyId").as[String]
        // One bad element fails the whole list decode, and a missing "monthly" key fails it too.
        monthly <- c.downField("monthly").as(Decoder.decodeList(using GatewayUsageEndpointTotals.given_Decoder_GatewayUsageEndpointTotals))
      yield GatewayUsageKeyMonthly(gatewayKeyId = gatewayKeyId, monthly = monthly)
    }
