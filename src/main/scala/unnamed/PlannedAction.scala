/*
 * Holds one planned action: an instrument name, a parameter map and an optional rationale and risk
 * level. The encoder is derived, while the decoder is written by hand so that parameters can be
 * read as a map of JSON values or, failing that, as a map of strings.
 */
package unnamed

import io.circe.*
import io.circe.generic.semiauto.deriveEncoder

case class PlannedAction(
  instrument: String,
  parameters: Map[String, Json],
  rationale: Option[String],
  riskLevel: Option[String] = None
)

object PlannedAction:
  // Accepts parameters given as plain strings and wraps each value as a JSON string
  private def stringParameters(cursor: HCursor): Either[DecodingFailure, Map[String, Json]] =
    cursor.get[Map[String, String]]("parameters").map(_.map {
      case (key, value) => key -> Json.fromString(value)
    })

  given Encoder[PlannedAction] = deriveEncoder

  given Decoder[PlannedAction] = Decoder.instance { cursor =>
    for
      instrument <- cursor.get[String]("instrument")
      // The JSON-valued read is tried first, and the string-map read runs only if it fails. Either
      // way a missing "parameters" field makes the whole decode fail.
      parameters <- cursor
        .get[Map[String, Json]]("parameters")
        .orElse(stringParameters(cursor))
      // An absent or null rationale or riskLevel decodes to None.
      rationale <- cursor.get[Option[String]]("rationale")
      riskLevel <- cursor.get[Option[String]]("riskLevel")
    yield PlannedAction(instrument, parameters, rationale, riskLevel)
  }
