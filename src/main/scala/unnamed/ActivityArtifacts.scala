/*
 * Stores one activity's files on disk and removes them again. Attachments are copied or decoded
 * into the attachments directory and recorded in a concurrent map. Action output envelopes are
 * written as JSON plus stdout and stderr siblings, then read back as a short digest or as raw
 * JSON. Every result file is named "<activityId>_<actionIndex>_<instrument>...", and both the
 * readers and cleanup find files by that prefix. cleanup deletes the prefixed result files and the
 * recorded attachments, removes any of the three directories left empty, and clears the map.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.ActionOutputEnvelope
import io.circe.Json
import io.circe.syntax.*

import java.nio.file.{Files, Path}
import java.util.Base64
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** Manages persistence, retrieval, and cleanup of an activity's file artifacts.
  * Handles attachments, envelopes, and result files with URL generation for
  * external access via the artifact API.
  */
class ActivityArtifacts(
  activityId: String,
  attachmentsDir: Path,
  resultsDir: Path,
  conversationDir: Path,
  externalBaseUrl: Option[String],
) extends LazyLogging:

  private val PreviewLength = 200

  /**
   * Keyed by attachment id and filled by persistAttachment; cleanup reads it to find the
   * attachment files to delete. A later attachment with the same id replaces the entry.
   */
  val attachmentMeta: TrieMap[String, StoredAttachmentMeta] = TrieMap()

  private def fileUrl(name: String): String =
    val path = s"/api/v1/activities/$activityId/files/$name"
    // Without a base URL the path stays relative, e.g. "attachments/a1.png" gives
    // "/api/v1/activities/<activityId>/files/attachments/a1.png"; with one, the base is prefixed
    // as is.
    externalBaseUrl.map(_ + path).getOrElse(path)

  private def resultPath(actionIndex: Int, instrument: String): Path =
    // E.g. activity "act", index 3, instrument "shell" gives "act_3_shell.json"; findResultFile
    // matches this shape by prefix and ".json" suffix.
    resultsDir.resolve(s"${activityId}_${actionIndex}_$instrument.json")

  private def attachmentTarget(name: String): Path =
    val base = attachmentsDir.toAbsolutePath.normalize
    val target = base.resolve(name).normalize
    // Rejects names that normalize outside the base or onto the base itself, such as "../x" or
    // ".". The returned path is the unnormalized resolve of the name.
    if !target.startsWith(base) || target == base then
      throw IllegalArgumentException(s"Attachment path is outside the attachments directory: $name")
    attachmentsDir.resolve(name)

  private def persistAttachment(attachment: FileAttachment): FileAttachment =
    attachment.sourcePath match
      case Some(src) =>
        // A missing source file leaves the attachment unchanged, and no metadata is recorded for
        // it.
        if Files.exists(Path.of(src)) then
          try
            Files.createDirectories(attachmentsDir)
            // The extension runs from the last dot, dot included: "report.tar.gz" gives ".gz", and
            // a name with no dot gives ".bin". The stored file is named by id plus extension.
            val ext = attachment.fileName.lastIndexOf('.') match
              case -1 => ".bin"
              case i => attachment.fileName.substring(i)
            val dest = attachmentTarget(s"${attachment.id}$ext")
            // Copy without options throws if the destination exists, so persisting the same id
            // twice ends in the catch below.
            Files.copy(Path.of(src), dest)
            val meta = StoredAttachmentMeta(attachment.id, attachment.fileName, attachment.mediaType, Files.size(dest), dest)
            attachmentMeta.put(attachment.id, meta)
            FileAttachment(attachment.id, attachment.fileName, attachment.mediaType, meta.sizeBytes, Some(dest.toAbsolutePath.toString), None, attachment.metadata, Some(fileUrl(s"attachments/${attachment.id}$ext")))
          catch
            // Any failure, including a rejected path, returns the input unchanged, so one bad
            // attachment does not fail the whole list.
            case e: Exception =>
              logger.debug(s"Failed to copy attachment ${attachment.id} to activity dir: ${e.getMessage}")
              logger.warn("Failed to copy attachment to activity dir")
              attachment
        else attachment
      case None =>
        attachment.base64Data match
          // Absent or empty data leaves the attachment as is. Malformed Base64 makes decode throw,
          // which the catch below handles.
          case Some(data) if data.nonEmpty =>
            try
              val bytes = Base64.getDecoder.decode(data)
              Files.createDirectories(attachmentsDir)
              val ext = attachment.fileName.lastIndexOf('.') match
                case -1 => ".bin"
                case i => attachment.fileName.substring(i)
              val path = attachmentTarget(s"${attachment.id}$ext")
              // Unlike the copy branch, this write replaces an existing file of the same name.
              Files.write(path, bytes)
              val meta = StoredAttachmentMeta(attachment.id, attachment.fileName, attachment.mediaType, bytes.length.toLong, path)
              attachmentMeta.put(attachment.id, meta)
              FileAttachment(attachment.id, attachment.fileName, attachment.mediaType, bytes.length.toLong, Some(path.toAbsolutePath.toString), None, attachment.metadata, Some(fileUrl(s"attachments/${attachment.id}$ext")))
            catch
              case e: Exception =>
                logger.debug(s"Failed to persist attachment ${attachment.id}: ${e.getMessage}")
                logger.warn("Failed to persist attachment")
                attachment
          case _ => attachment

  def persistAttachments(list: List[FileAttachment]): List[FileAttachment] =
    list.map(persistAttachment)

  def writeEnvelope(actionIndex: Int, instrument: String, envelope: ActionOutputEnvelope): Long =
    val path = resultPath(actionIndex, instrument)
    try
      Files.createDirectories(resultsDir)
      // The JSON goes first, and only its size is returned. stdout is always written, even when
      // empty, while stderr is written only when non-empty. Any failure returns 0 and can leave
      // some files written.
      Files.writeString(path, envelope.asJson.noSpaces)
      Files.writeString(resultsDir.resolve(s"${activityId}_${actionIndex}_$instrument${ArtifactPaths.getStdoutSiblingSuffix}"), envelope.stdout)
      if envelope.stderr.nonEmpty then
        Files.writeString(resultsDir.resolve(s"${activityId}_${actionIndex}_$instrument.stderr.txt"), envelope.stderr)
      logger.debug(s"Recorded envelope + stdio siblings for action $actionIndex ($instrument)")
      Files.size(path)
    catch
      case e: Exception =>
        logger.warn(s"Failed to write envelope file for action $actionIndex: ${e.getMessage}")
        0L

  def readEnvelope(actionIndex: Int, instrument: String): Option[ActionDigest] =
    val path = resultPath(actionIndex, instrument)
    if !Files.exists(path) then None
    else
      try
        val raw = Files.readString(path)
        // Counts characters of the decoded text, not bytes on disk.
        val size = raw.length.toLong
        // Unparseable or undecodable JSON yields None rather than an exception.
        io.circe.parser.parse(raw).flatMap(_.as[ActionOutputEnvelope]).toOption.map { envelope =>
          val stdoutPreview = envelope.stdout.take(PreviewLength)
          val stderrPreview = envelope.stderr.take(PreviewLength)
          val attachmentsSummary =
            if envelope.attachments.nonEmpty then
              envelope.attachments.map { ref =>
                // Each entry reads like "a.png (image/png, <size>) path=<abs>", with the size
                // shown only when positive; entries are joined with "; ".
                val sizeStr = if ref.sizeBytes > 0 then s", ${SizeFormatter.formatSize(ref.sizeBytes)}" else ""
                val fullPath = attachmentsDir.resolve(ref.fileName).toAbsolutePath.toString
                s"${ref.fileName} (${ref.mediaType}$sizeStr) path=$fullPath"
              }.mkString("; ")
            else ""
          ActionDigest(actionIndex, instrument, path.toAbsolutePath.toString, size, stdoutPreview, stderrPreview, attachmentsSummary)
        }
      catch
        case e: Exception =>
          logger.debug(s"Failed to read envelope file for digest $path: ${e.getMessage}")
          logger.warn("Failed to read envelope file for digest")
          None

  def findResultFile(actionIndex: Int): Option[String] =
    if !Files.exists(resultsDir) then return None
    try
      val prefix = s"${activityId}_${actionIndex}_"
      val stream = Files.list(resultsDir)
      try
        stream.iterator().asScala
          .find { p =>
            val name = p.getFileName.toString
            name.startsWith(prefix) && name.endsWith(".json")
          }
          .flatMap { p =>
            try Some(Files.readString(p))
            catch
              case e: Exception =>
                logger.debug(s"Failed to read result file $p: ${e.getMessage}")
                logger.warn("Failed to read result file")
                None
          }
      finally stream.close()
    catch case _: Exception => None

  def readResultJson(actionIndex: Int): Option[Json] =
    // Text that is not valid JSON gives None.
    findResultFile(actionIndex).flatMap(raw => io.circe.parser.parse(raw).toOption)

  def cleanup(): Unit =
    val prefix = s"${activityId}_"
    if Files.exists(resultsDir) then
      try
        val stream = Files.list(resultsDir)
        try
          stream.iterator().asScala
            .filter(_.getFileName.toString.startsWith(prefix))
            .foreach { p =>
              try Files.deleteIfExists(p)
              catch case e: Exception => logger.debug(s"Failed to delete stored file $p: ${e.getMessage}")
            }
        finally stream.close()
      catch case e: Exception => logger.debug(s"Failed to scan dir $resultsDir: ${e.getMessage}")
    // Deletes only the attachment files recorded in this instance's map.
    attachmentMeta.keys.foreach { key =>
      attachmentMeta.get(key).foreach { meta =>
        try Files.deleteIfExists(meta.filePath)
        catch case e: Exception => logger.debug(s"Failed to delete attachment file ${meta.filePath}: ${e.getMessage}")
      }
    }
    try
      // Using.resource closes the listing stream. A directory is removed only when it is empty.
      if Files.exists(resultsDir) && Using.resource(Files.list(resultsDir))(_.findFirst().isEmpty) then
        Files.deleteIfExists(resultsDir)
    catch case _: Exception => ()
    try
      if Files.exists(attachmentsDir) && Using.resource(Files.list(attachmentsDir))(_.findFirst().isEmpty) then
        Files.deleteIfExists(attachmentsDir)
    catch case _: Exception => ()
    try
      // Nothing here writes to conversationDir; it is only removed when already empty.
      if Files.exists(conversationDir) && Using.resource(Files.list(conversationDir))(_.findFirst().isEmpty) then
        Files.deleteIfExists(conversationDir)
    catch case _: Exception => ()
    // Cleared last, because the deletion loop above reads the map.
    attachmentMeta.clear()
