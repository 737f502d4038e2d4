/*
 * Declares five frequency values and their circe JSON encoder and decoder, both built by shared
 * enum codec helpers.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum InitiativeFrequency derives CanEqual:
  case Hourly, Daily, Weekly, Monthly, Custom

object InitiativeFrequency:
  // Enum codecs for Frequency
  given Encoder[InitiativeFrequency] = EnumCodecs.enumEncoder
  given Decoder[InitiativeFrequency] = EnumCodecs.enumDecoder(InitiativeFrequency.values, "initiative frequency")
end InitiativeFrequency
