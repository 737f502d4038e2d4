package unnamed

import scala.collection.immutable.Map

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/** Language detection result. */
case class NlpLanguageDetection(
  /** Detected language code. */
  language: String,

  /** Confidence scores keyed by language. */
  confidence: Map[String, Double],
)

/**
 * The confidence map encodes as one JSON object whose keys are the language strings.
 */
object NlpLanguageDetection:
  given Encoder[NlpLanguageDetection] = deriveEncoder
  given Decoder[NlpLanguageDetection] = deriveDecoder
