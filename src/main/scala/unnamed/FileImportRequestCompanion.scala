package unnamed

import io.circe.Decoder
import io.circe.Encoder

/**
 * This is not FileImportRequest's companion, so these instances apply only where imported.
 */
object FileImportRequestCompanion {
  given Encoder[unnamed.FileImportRequest] = io.circe.generic.semiauto.deriveEncoder[unnamed.FileImportRequest]
  given Decoder[unnamed.FileImportRequest] = io.circe.generic.semiauto.deriveDecoder[unnamed.FileImportRequest]
}
