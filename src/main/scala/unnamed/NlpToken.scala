package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/** Object representation of a token i.e. a linguistic unit, these often correspond to individual words but not always. */
case class NlpToken(
    text: String,
    index: Int,
    // The part of speech tag.
    posTag: Option[String] = None,
    // The base or dictionary form of the word e.g. 'boy', the lemma of the word 'boys'.
    lemma: Option[String] = None,
    // The shallow syntactic tags representing the syntactic constituents e.g. often noun and verb phrases but 
    // sometimes other types. These do not provide information on the internal structure or role of the constituent.
    private val chunkTag: Option[String] = None,
)

object NlpToken:
  /** Derived codecs; field names are the JSON keys. */
  given Encoder[NlpToken] = deriveEncoder
  given Decoder[NlpToken] = deriveDecoder
