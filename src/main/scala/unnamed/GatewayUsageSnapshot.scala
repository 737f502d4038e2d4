/*
 * Converts a usage snapshot (per-user windows, per-key monthly entries and spend limits) to and
 * from JSON with circe. The codecs pass each nested type's companion given explicitly, so the JSON
 * field names "user", "keys" and "limits" must match on both sides.
 */
package unnamed

import io.circe.*
import io.circe.syntax.*

case class GatewayUsageSnapshot(
    user: GatewayUsageUserWindows,
    keys: List[GatewayUsageKeyMonthly],
    limits: GatewayUsageSpendLimits
)

object GatewayUsageSnapshot:
  given Encoder[GatewayUsageSnapshot] =
    Encoder.instance { p =>
      // The keys list becomes a JSON array in list order; an empty list encodes as [].
      Json.obj(
        "user" -> p.user.asJson(using GatewayUsageUserWindows.given_Encoder_GatewayUsageUserWindows),
        "keys" -> Json.fromValues(p.keys.map(n => n.asJson(using GatewayUsageKeyMonthly.given_Encoder_GatewayUsageKeyMonthly))),
        "limits" -> p.limits.asJson(using GatewayUsageSpendLimits.given_Encoder_GatewayUsageSpendLimits),
      )
    }

  given Decoder[GatewayUsageSnapshot] =
    Decoder.instance { c =>
      // Decoding runs in the order user, keys, limits and stops at the first failure, returning
      // that field's error; "keys" must be an array.
      for
        user <- c.downField("user").as(using GatewayUsageUserWindows.given_Decoder_GatewayUsageUserWindows)
        keys <- c.downField("keys").as(Decoder.decodeList(using GatewayUsageKeyMonthly.given_Decoder_GatewayUsageKeyMonthly))
        limits <- c.downField("limits").as(using GatewayUsageSpendLimits.given_Decoder_GatewayUsageSpendLimits)
      yield GatewayUsageSnapshot(user = user, keys = keys, limits = limits)
    }
