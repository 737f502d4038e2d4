/*
 * Converts a platform services reply (service names, per-service usage and an optional gateway
 * usage snapshot) to and from a circe JSON object.
 */
package unnamed

final case class PlatformServicesResponse(
  services: List[String],
  usage: Map[String, PlatformServiceUsage],
  gatewayUsage: Option[GatewayUsageSnapshot]
)

object PlatformServicesResponse {
  import io.circe.syntax._
  import io.circe.{Decoder, Encoder, HCursor, Json}

  given Encoder[PlatformServicesResponse] = Encoder.instance { usage =>
    // When gatewayUsage is None, the key is left out entirely rather than written as null.
    val entries = List(
      "services" -> Json.fromValues(usage.services.map(Json.fromString)),
      "usage" -> Json.fromFields(usage.usage.map {
        // Each map key becomes a JSON field name, so usage is written as an object keyed by
        // service, not an array.
        case (k, v) => k -> v.asJson
      })
    ) ++ usage.gatewayUsage.map { v => "gatewayUsage" -> v.asJson }

    Json.obj(entries: _*)
  }

  given Decoder[PlatformServicesResponse] =
    Decoder.instance { (cursor: HCursor) =>
      for {
        services <- cursor.downField("services").as[List[String]]
        usage <- cursor.downField("usage").as[Map[String, PlatformServiceUsage]]
        // A missing or null gatewayUsage decodes to None, matching the encoder's omission;
        // services and usage are required and fail the decode if absent.
        gatewayUsage <- cursor.downField("gatewayUsage").as[Option[GatewayUsageSnapshot]]
      } yield PlatformServicesResponse(services, usage, gatewayUsage)
    }
}
