package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/** Named entity found in a sentence */
case class NlpNamedEntity(
  entityType: String,       // the type of entity
  text: String,             // the raw text of the entity
  confidence: Double,       // the model's confidence in the entity
  sentenceIndex: Int,       // the index of the sentence where this entity was found
  tokenStart: Int,          // the start token offset of the entity in the sentence
  tokenEnd: Int             // the end token offset of the entity in the sentence
)

/** Derived codecs; field names are the JSON keys. */
object NlpNamedEntity:
  given Encoder[NlpNamedEntity] = deriveEncoder
  given Decoder[NlpNamedEntity] = deriveDecoder
