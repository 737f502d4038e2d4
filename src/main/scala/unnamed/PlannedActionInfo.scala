/*
 * Describes one planned action on an instrument, with optional rationale, risk level and loop
 * number, and gives it circe JSON codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/*
    plannedActionInfo -
instrument: String
rationale: Option[String]
riskLevel: Option[String]
loopNumber: Option[Int]
 */

case class PlannedActionInfo(
    instrument: String,
    rationale: Option[String] = None,
    riskLevel: Option[String] = None,
    loopNumber: Option[Int] = None
)

object PlannedActionInfo {
  /**
   * The default configuration keeps JSON keys identical to the field names.
   */
  given Encoder[PlannedActionInfo] = ConfiguredEncoder.derived[PlannedActionInfo](using Configuration.default)
  /**
   * Absent optional keys decode as None.
   */
  given Decoder[PlannedActionInfo] = ConfiguredDecoder.derived[PlannedActionInfo](using Configuration.default)
}
