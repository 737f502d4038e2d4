/*
 * Defines the JSON request body for importing files, with circe encoders and decoders derived from
 * the case class fields.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder

final case class FileImportRequest(
    files: List[IncomingFile],
    importSessionId: Option[String]
)

object FileImportRequest {
  given Encoder[unnamed.FileImportRequest] = io.circe.generic.semiauto.deriveEncoder[unnamed.FileImportRequest]
  given Decoder[unnamed.FileImportRequest] = io.circe.generic.semiauto.deriveDecoder[unnamed.FileImportRequest]
}
