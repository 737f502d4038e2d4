/*
 * Carries activity and step completion counts with a percentage, and supplies circe JSON encoding
 * and decoding for it.
 */
package unnamed

import io.circe.*
import io.circe.derivation.*

case class InitiativeProgress(completedActivities: Int, totalActivities: Int, completedSteps: Int, totalSteps: Int, percentage: Int)

object InitiativeProgress:
  val empty: InitiativeProgress = InitiativeProgress(0, 0, 0, 0, 0)

  /**
   * Default configuration keeps field names unchanged as JSON keys.
   */
  given Encoder[InitiativeProgress] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[InitiativeProgress] = ConfiguredDecoder.derived(using Configuration.default)
