package unnamed

import io.circe.Json

/**
 * Only the last four fields are Options and may be absent.
 */
final case class FileAttachment(
  id: String,
  fileName: String,
  mediaType: String,
  sizeBytes: Long,
  sourcePath: Option[String],
  base64Data: Option[String],
  metadata: Option[Json],
  url: Option[String])
