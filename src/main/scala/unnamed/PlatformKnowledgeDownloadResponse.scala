/*
 * Carries a download result, a count of imported items and a list of error messages, with circe
 * JSON codecs derived for it.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class PlatformKnowledgeDownloadResponse(imported: Int, errors: List[String])

object PlatformKnowledgeDownloadResponse {
  /**
   * Default configuration keeps field names as declared, so the JSON keys are exactly imported and
   * errors.
   */
  given Encoder[PlatformKnowledgeDownloadResponse] =
    ConfiguredEncoder.derived[PlatformKnowledgeDownloadResponse](using Configuration.default)

  given Decoder[PlatformKnowledgeDownloadResponse] =
    ConfiguredDecoder.derived[PlatformKnowledgeDownloadResponse](using Configuration.default)
}
