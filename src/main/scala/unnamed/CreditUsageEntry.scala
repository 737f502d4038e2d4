/*
 * Circe codecs for a pair of integer credit counts, written as a JSON object with fields
 * creditsUsed and creditsCap.
 */
package unnamed

import io.circe.*

/**
 * Its codecs come from CreditUsageEntry, which AccountInfo imports.
 */
case class CreditUsageEntry(
  creditsUsed: Int,
  creditsCap: Int,
)

object CreditUsageEntry {
  given Encoder[CreditUsageEntry] = Encoder.instance { entry =>
    Json.obj(
      "creditsUsed" -> Json.fromInt(entry.creditsUsed),
      ("creditsCap" -> Json.fromInt(entry.creditsCap))
    )
  }
  given Decoder[CreditUsageEntry] = Decoder.instance { cursor =>
    for {
      // Both fields are required; a missing field, a fraction or a number beyond Int range fails
      // decoding.
      creditsUsed <- cursor.downField("creditsUsed").as[Int]
      creditsCap <- cursor.downField("creditsCap").as[Int]
    } yield CreditUsageEntry(
      creditsUsed = creditsUsed,
      creditsCap = creditsCap
    )
  }
}
