/*
 * Builds the per-activity artifact record and finds stored files by name prefix inside the root's
 * "attachments" and "actions" subdirectories. Both lookups return None when the subdirectory is
 * absent or any exception is thrown, and each closes its directory stream in a finally block. If
 * several files match, the first one listed is used.
 */
package unnamed

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

object ArtifactPaths {
  private val StdoutSiblingSuffix = ".stdout.txt"
  def getStdoutSiblingSuffix: String = StdoutSiblingSuffix

  def createRecord(rootPath: Path, activityId: String, externalBaseUrl: Option[String]): ActivityArtifacts =
    ActivityArtifacts(
      activityId,
      rootPath.resolve("attachments"),
      rootPath.resolve("actions"),
      rootPath,
      externalBaseUrl
    )

  def findAttachment(rootPath: Path, attachmentId: String): Option[Path] = {
    val attachmentsDir = rootPath.resolve("attachments")
    if (!Files.exists(attachmentsDir)) None
    else
      try {
        val stream = Files.list(attachmentsDir)
        try {
          stream.iterator().asScala.find { p =>
            // The trailing dot keeps id "a1" from matching "a12.png" while still matching
            // "a1.png".
            p.getFileName.toString.startsWith(s"$attachmentId.")
          }
        } finally stream.close()
      } catch {
        case _: Exception => None
      }
  }

  def readActionJson(rootPath: Path, activityId: String, actionIndex: Int): Option[String] = {
    val actionsDir = rootPath.resolve("actions")
    if (!Files.exists(actionsDir)) None
    else
      try {
        // With activity "a1" and index 3 the prefix is "a1_3_", which matches "a1_3_run.json" but
        // not "a1_30_run.json".
        val prefix = s"${activityId}_${actionIndex}_"
        val stream = Files.list(actionsDir)
        try {
          val found = stream
            .filter { p =>
              val name = p.getFileName.toString
              name.startsWith(prefix) && name.endsWith(".json")
            }
            .findFirst()
          if (found.isPresent) Some(Files.readString(found.get())) else None
        } finally stream.close()
      } catch {
        case _: Exception => None
      }
  }
}
