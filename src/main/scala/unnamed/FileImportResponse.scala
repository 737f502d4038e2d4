package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/** @param imported
  *   Number of items imported
  * @param failed
  *   Number of items that failed
  * @param errors
  *   Errors for individual items
  * @param skipped
  *   Number of items skipped, if reported
  */
case class FileImportResponse(imported: Int, failed: Int, errors: List[FileImportError], skipped: Option[Int])

/**
 * FileImportError needs its own codec in scope for these derivations to compile.
 */
object FileImportResponse {
  given Encoder[FileImportResponse] = deriveEncoder[FileImportResponse]
  /**
   * A missing skipped key decodes to None, but imported, failed and errors are required.
   */
  given Decoder[FileImportResponse] = deriveDecoder[FileImportResponse]
}
