package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

case class FileImportResponse(
    imported: Int,
    failed: Int,
    errors: List[FileImportError],
    skipped: Option[Int] = None
)

object FileImportResponse {

  // Null fields, such as a missing skipped count, are left out of the JSON
  given Encoder[FileImportResponse] =
    // dropNullValues strips only top-level nulls; null fields inside each error object stay.
    ConfiguredEncoder.derived[FileImportResponse](using Configuration.default).mapJson(_.dropNullValues)

}
