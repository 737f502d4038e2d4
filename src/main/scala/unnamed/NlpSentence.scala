package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/**
 * NlpNamedEntity.sentenceIndex refers to this index.
 */
case class NlpSentence(
  text: String,             // the raw text of the sentence
  index: Int                // the index position of this sentence in the document
)

/** Derived codecs; field names are the JSON keys. */
object NlpSentence:
  given Encoder[NlpSentence] = deriveEncoder
  given Decoder[NlpSentence] = deriveDecoder
