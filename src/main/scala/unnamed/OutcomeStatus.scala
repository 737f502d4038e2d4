/*
 * Lists the possible outcome states and supplies circe JSON codecs for them, built from shared
 * enum codec helpers.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum OutcomeStatus:
  case Success, Partial, Failed, Cancelled

object OutcomeStatus:
  import EnumCodecs.{enumDecoder, enumEncoder}

  given Encoder[OutcomeStatus] = enumEncoder[OutcomeStatus]
  given Decoder[OutcomeStatus] =
    enumDecoder(OutcomeStatus.values, "outcome status")
