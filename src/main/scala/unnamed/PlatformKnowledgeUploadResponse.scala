/*
 * Holds upload result counts and optional error messages, and converts them to and from JSON with
 * circe codecs derived from the default configuration.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

case class PlatformKnowledgeUploadResponse(
    success: Int,
    failed: Int,
    total: Int,
    errors: Option[List[String]])

object PlatformKnowledgeUploadResponse {
  /**
   * The default configuration leaves member names unchanged, so the JSON keys are success, failed,
   * total and errors.
   */
  given Encoder[PlatformKnowledgeUploadResponse] =
    ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[PlatformKnowledgeUploadResponse] =
    ConfiguredDecoder.derived(using Configuration.default)
}
