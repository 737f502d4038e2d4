/*
 * Models a knowledge-import progress event as a flat record with optional file, counters, message
 * and stage, and supplies string constants for its kind, stage and status values plus a JSON
 * encoder.
 */
package unnamed

import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEncoder
import io.circe.Encoder

/**
 * kind, status and stage are plain strings, so any value is accepted, not just the constants
 * below.
 */
case class KnowledgeImportEvent(
  importId: String,
  kind: String,
  status: String,
  file: Option[String] = None,
  index: Option[Int] = None,
  total: Option[Int] = None,
  imported: Option[Int] = None,
  failed: Option[Int] = None,
  skipped: Option[Int] = None,
  message: Option[String] = None,
  stage: Option[String] = None
)

object KnowledgeImportEvent:
  val EventType: String = "knowledge_import"

  object Kind:
    val Files: String = "files"
    val PlatformShared: String = "platform_shared"

  object Stage:
    val Downloading: String = "downloading"
    val Importing: String = "importing"

  object Status:
    val Started: String = "started"
    val Importing: String = "importing"
    val Imported: String = "imported"
    val Failed: String = "failed"
    val Completed: String = "completed"
    val Error: String = "error"

  // absent optional fields are left out of the JSON
  given Encoder[KnowledgeImportEvent] =
    // With the default configuration, keys keep their field names as written, such as "importId".
    ConfiguredEncoder
      .derived[KnowledgeImportEvent](using Configuration.default)
      .mapJson(_.dropNullValues)
