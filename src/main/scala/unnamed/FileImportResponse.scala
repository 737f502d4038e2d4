package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.generic.semiauto.deriveDecoder

/** @param imported
  *   Number of items imported
  * @param failed
  *   Number of items that failed
  * @param errors
  *   Errors for individual items
  * @param skipped
  *   Number of items skipped, if reported
  */
case class FileImportResponse(
    imported: Int,
    failed: Int,
    errors: List[FileImportError],
    skipped: Option[Int] = None
)

/**
 * FileImportError needs its own codec in scope for these derivations to compile.
 */
object FileImportResponse {

  // Null fields, such as a missing skipped count, are left out of the JSON
  given Encoder[FileImportResponse] =
    // dropNullValues strips only top-level nulls; null fields inside each error object stay.
    ConfiguredEncoder.derived[FileImportResponse](using Configuration.default).mapJson(_.dropNullValues)

  /**
   * A missing skipped key decodes to None, but imported, failed and errors are required.
   */
  given Decoder[FileImportResponse] = deriveDecoder[FileImportResponse]
}
