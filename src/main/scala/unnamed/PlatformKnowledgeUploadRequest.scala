/*
 * Wraps a list of string ids for an upload request, giving it circe JSON codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class PlatformKnowledgeUploadRequest(ids: List[String])

object PlatformKnowledgeUploadRequest {
  /**
   * Encodes as an object with one key, ids, holding a JSON array of strings.
   */
  given Encoder[PlatformKnowledgeUploadRequest] =
    ConfiguredEncoder.derived[PlatformKnowledgeUploadRequest](using Configuration.default)

  given Decoder[PlatformKnowledgeUploadRequest] =
    ConfiguredDecoder.derived[PlatformKnowledgeUploadRequest](using Configuration.default)
}
