package unnamed

import io.circe.*
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.ConfiguredDecoder

object InitiativeOutcome:
  /**
   * Derived via the Configuration given in scope; InitiativePhase's outcome field needs these.
   */
  given Encoder[InitiativeOutcome] = ConfiguredEncoder.derived

  given Decoder[InitiativeOutcome] = ConfiguredDecoder.derived
