package unnamed

import io.circe.*

/**
 * Nothing here requires either arguments or rawText to be present.
 */
case class ActivityInput(
  tool: String,
  arguments: Option[Json],
  rawText: Option[String],
  attachments: List[FileAttachment])
