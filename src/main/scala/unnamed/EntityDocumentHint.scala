package unnamed

import io.circe.derivation.*
import io.circe.{Decoder, Encoder}

/** A document of an entity without its content, as listed next to the entity. */
final case class EntityDocumentHint(
  id: String,
  title: String,
  summary: String,
  instrument: String,
  sizeBytes: Long)

object EntityDocumentHint:
  private given Configuration = Configuration.default

  /**
   * Encoder and decoder share one derivation configuration, so encoded hints decode back.
   */
  given Encoder[EntityDocumentHint] = ConfiguredEncoder.derived[EntityDocumentHint]
  given Decoder[EntityDocumentHint] =
    ConfiguredDecoder.derived[EntityDocumentHint]
end EntityDocumentHint
