package unnamed

import io.circe.derivation.*
import io.circe.{Decoder, Encoder}

object EntityDocumentHint:
  /**
   * Encoder and decoder share one derivation configuration, so encoded hints decode back.
   */
  given Encoder[EntityDocumentHint] = ConfiguredEncoder.derived[EntityDocumentHint]
  given Decoder[EntityDocumentHint] =
    ConfiguredDecoder.derived[EntityDocumentHint]
end EntityDocumentHint
