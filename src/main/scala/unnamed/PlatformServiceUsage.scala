/*
 * Round-trips a service's credit usage through JSON as an object with integer creditsUsed and
 * creditsCap fields.
 */
package unnamed

case class PlatformServiceUsage(creditsUsed: Int, creditsCap: Int)

object PlatformServiceUsage {
  import io.circe.{Decoder, Encoder, HCursor, Json}

  given Encoder[PlatformServiceUsage] = Encoder.instance { usage =>
    Json.obj(
      "creditsUsed" -> Json.fromInt(usage.creditsUsed),
      "creditsCap" -> Json.fromInt(usage.creditsCap)
    )
  }

  given Decoder[PlatformServiceUsage] =
    Decoder.instance { (cursor: HCursor) =>
      for {
        used <- cursor.downField("creditsUsed").as[Int]
        // Both fields are required and must be JSON integers that fit in an Int, otherwise
        // decoding fails.
        cap <- cursor.downField("creditsCap").as[Int]
      } yield PlatformServiceUsage(used, cap)
    }
}
