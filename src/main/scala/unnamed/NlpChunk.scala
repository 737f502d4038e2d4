package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

// ---------------------------------------------------------------------------
// NLP OUTPUT TYPES
// ---------------------------------------------------------------------------

/** A chunked phrase (noun phrase, verb phrase, etc.). */
case class NlpChunk(
  /** Chunk type tag. */
  chunkType: String,

  /** Text span of the chunk. */
  text: String,

  /** Sentence index within the document. */
  sentenceIndex: Int,

  /** Start token index within the sentence. */
  tokenStart: Int,

  /** End token index within the sentence. */
  tokenEnd: Int,
)

/**
 * Derived decoding checks only types, not that tokenStart and tokenEnd are ordered or lie within
 * the sentence. Field names are the JSON keys.
 */
object NlpChunk:
  given Encoder[NlpChunk] = deriveEncoder
  given Decoder[NlpChunk] = deriveDecoder
