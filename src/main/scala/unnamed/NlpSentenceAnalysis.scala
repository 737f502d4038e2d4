package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/**
 * Holds one sentence with the tokens, entities and chunks found in it.
 */
case class NlpSentenceAnalysis(
  sentence: NlpSentence,
  tokens: Seq[NlpToken],              // tokens in this sentence
  entities: Seq[NlpNamedEntity],      // named entities in this sentence
  chunks: Seq[NlpChunk]               // chunks in this sentence
)

/** Derived codecs; field names are the JSON keys. */
object NlpSentenceAnalysis:
  given Encoder[NlpSentenceAnalysis] = deriveEncoder
  given Decoder[NlpSentenceAnalysis] = deriveDecoder
