package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

// ---------------------------------------------------------------------------
// NLP ANALYSIS OUTPUT
// ---------------------------------------------------------------------------

/** Complete NLP analysis result. */
case class NlpAnalysis(
  /** Detected language with confidence scores. */
  language: Option[NlpLanguageDetection],

  /** Sentence-level analysis. */
  sentences: Seq[NlpSentenceAnalysis],

  /** Processing steps that were executed. */
  executedSteps: Set[String],

  /** Processing steps that were skipped. */
  skippedSteps: Set[String],
)

/**
 * Derived codecs use field names as JSON keys, so renaming a field changes the format. Step sets
 * become arrays, and duplicates collapse on decoding.
 */
object NlpAnalysis:
  given Encoder[NlpAnalysis] = deriveEncoder
  given Decoder[NlpAnalysis] = deriveDecoder
