package unnamed

import io.circe.*
import io.circe.derivation.*

object InitiativePlanStep:
  /**
   * Default configuration keeps field names as JSON keys and applies no default values.
   */
  given Encoder[InitiativePlanStep] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[InitiativePlanStep] = ConfiguredDecoder.derived(using Configuration.default)
