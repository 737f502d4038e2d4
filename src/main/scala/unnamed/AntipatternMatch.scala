/*
 * Holds one detected antipattern and its JSON codecs. Decoding needs antipatternId, name, severity
 * and mitigation, and stops at the first of these that is absent; the other fields may be left
 * out.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** Antipattern detection model */
case class AntipatternMatch(
    antipatternId: String,
    name: String,
    relevanceScore: Float,
    severity: String,
    indicators: List[String], // Pattern matches found
    mitigation: String,
    consequence: String, // What happens if ignored
    pinned: Boolean = false
)

/** Circe codecs for AntipatternMatch; the decoder falls back to defaults for
  * relevanceScore, indicators, consequence and pinned
  */
object AntipatternMatch:
  /**
   * The default configuration keeps field names as they are, so the encoder writes all eight
   * fields under exactly the keys the hand-written decoder reads.
   */
  given Encoder[AntipatternMatch] =
    ConfiguredEncoder.derived[AntipatternMatch](using Configuration.default)

  given Decoder[AntipatternMatch] = Decoder.instance { cursor =>
    for
      antipatternId <- cursor.get[String]("antipatternId")
      name <- cursor.get[String]("name")
      // getOrElse uses the fallback when the key is missing or null, so {"relevanceScore": null}
      // gives 0.0; a non-numeric value still fails.
      relevanceScore <- cursor
        .getOrElse[Float]("relevanceScore")(0.0f)
      severity <- cursor.get[String]("severity")
      indicators <- cursor
        .getOrElse[List[String]]("indicators")(List.empty)
      mitigation <- cursor.get[String]("mitigation")
      consequence <- cursor
        .getOrElse[String]("consequence")("")
      pinned <- cursor
        .getOrElse[Boolean]("pinned")(false)
    yield AntipatternMatch(
      antipatternId,
      name,
      relevanceScore,
      severity,
      indicators,
      mitigation,
      consequence,
      pinned
    )
  }
