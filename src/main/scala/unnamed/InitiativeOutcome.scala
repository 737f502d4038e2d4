/*
 * Holds the final result of an initiative, with its status, summary text, achievements, issues and
 * artifacts, and derives circe JSON codecs for it.
 */
package unnamed

import io.circe.*
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.ConfiguredDecoder

case class InitiativeOutcome(
    status: OutcomeStatus,
    summary: String,
    achievements: List[String],
    issues: List[String],
    private val artifacts: List[InitiativeArtifact]
)

object InitiativeOutcome:
  /**
   * Default configuration keeps each field name unchanged as its JSON key.
   */
  given Encoder[InitiativeOutcome] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)

  given Decoder[InitiativeOutcome] = ConfiguredDecoder.derived(using io.circe.derivation.Configuration.default)
