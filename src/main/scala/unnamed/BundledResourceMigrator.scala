package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.{Files, Path, StandardCopyOption}
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success, Try, Using}

/** One-time migration that retires extracting bundled defaults into the data directory.
  *
  * Bundled resources are read live from the application, and data-dir files are per-key overlays (see the
  * internationalization documentation).
  *
  * On the first start after the upgrade, each component data-dir is swept once:
  *
  *   - a `*.json` file byte-identical to its bundled counterpart
  *   - OR matching the SHA-256 recorded in the retired `.bundled-hashes` sidecar
  *     is deleted, because deleting changes nothing: the bundle serves that exact content either way;
  *   - anything else is a user overlay and is kept in place, where it keeps working as an overlay;
  *   - the sidecar and the `.upgrade-backups` directory, with everything in it, are removed.
  *
  * A marker file, written only after a complete sweep, makes the migration a one-time event.
  */
object BundledResourceMigrator extends LazyLogging:

  private val MarkerName      = ".bundled-extraction-retired"
  private val HashSidecarName = ".bundled-hashes"
  private val BackupDirName   = ".upgrade-backups"

  private def sha256Hex(bs: Array[Byte]): String =
    // Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the digest gives
    // 64 characters.
    MessageDigest.getInstance("SHA-256").digest(bs).map(b => "%02x".format(b & 0xff)).mkString

  private def readResource(name: String, loader: ClassLoader): Option[Array[Byte]] =
    Option(loader.getResourceAsStream(name)).map(s => Using.resource(s)(_.readAllBytes()))

  private def parseHashLine(line: String): Option[(String, String)] =
    val idx = line.indexOf('=')
    // The text is split at the first '='. A line with an empty key or an empty value is skipped.
    // Example: "a.json=ab=c" gives ("a.json", "ab=c").
    if idx > 0 && line.length > idx + 1 then Some(line.substring(0, idx) -> line.substring(idx + 1)) else None

  /** Migrates one component's data-dir. `bundled` maps a file name to the bundled counterpart's content
    * (`None` when there is no bundled copy of that name). Runs as a single sweep over `*.json` and is silent
    * when the directory does not exist.
    */
  private def migrateDirectory(path: Path, bundled: String => Option[Array[Byte]]): Unit =
    if Files.isDirectory(path) then
      val hashes: Map[String, String] =
        val sidecar = path.resolve(HashSidecarName)
        if !Files.isRegularFile(sidecar) then Map.empty
        else
          Try(Files.readAllLines(sidecar).asScala.toList) match
            // If a name appears on more than one line, toMap keeps the last line.
            case Success(lines) => lines.flatMap(parseHashLine).toMap
            case Failure(e)     =>
              logger.warn(
                s"Failed to read bundled-hash sidecar ${sidecar.toAbsolutePath}: ${e.getMessage}"
              )
              Map.empty

      Using.resource(Files.list(path)) { stream =>
        stream.iterator.asScala
          .filter(Files.isRegularFile(_))
          .map(_.getFileName.toString)
          .filter(_.endsWith(".json"))
          .toVector
          .sorted
          .foreach { fileName =>
            val sidecarHash    = hashes.get(fileName)
            val bundledContent = bundled(fileName)
            // Each file has its own Try, so a file that cannot be read or deleted is only logged.
            // The sweep goes on, and the marker can still be written.
            Try {
              val file = path.resolve(fileName)
              val hash = sha256Hex(Files.readAllBytes(file))
              // Either match is enough. With no sidecar entry and no bundled copy, the file is
              // always kept.
              if sidecarHash.contains(hash) || bundledContent.exists(sha256Hex(_) == hash) then
                Files.deleteIfExists(file)
                logger.info(
                  s"Deleted ${file.toAbsolutePath} — byte-identical to the bundled resource; the bundle now serves this content"
                )
              else
                logger.info(
                  s"Kept ${file.toAbsolutePath} as a user overlay — bundled resources are read live from the application and data-dir files override them per key (see the internationalization documentation)"
                )
            } match
              case Success(_) => ()
              case Failure(e) =>
                logger.warn(s"Failed to migrate ${path.resolve(fileName).toAbsolutePath}: ${e.getMessage}")
          }
      }

      def removeQuietly(p: Path): Unit = Try(Files.deleteIfExists(p)) match
        case Success(_) => ()
        case Failure(e) => logger.warn(s"Failed to remove ${p.toAbsolutePath}: ${e.getMessage}")

      // Remove the retired sidecar and the backup directory with everything in it.
      removeQuietly(path.resolve(HashSidecarName))
      def deleteRecursively(p: Path): Unit =
        // Children are removed before their directory, because deleteIfExists fails on a non-empty
        // directory. An exception from listing is not caught here, so it ends the migration
        // without a marker.
        if Files.isDirectory(p) then Using.resource(Files.list(p))(_.forEach(deleteRecursively))
        removeQuietly(p)
      deleteRecursively(path.resolve(BackupDirName))

  def migrate(path: Path, loader: ClassLoader): Unit =
    val marker = path.resolve(MarkerName)
    // An existing marker also skips removal of the sidecar and the backup directory.
    if Files.exists(marker) then
      logger.debug(s"Bundled-resource migration already completed for $path")
    else
      Try {
        // i18n resources
        migrateDirectory(
          path.resolve("i18n"),
          fileName => readResource(s"i18n/$fileName", loader)
        )
        // prompts (one subdirectory per prompt)
        val prompts = path.resolve("prompts")
        if Files.isDirectory(prompts) then
          Using.resource(Files.list(prompts)) { stream =>
            stream.iterator.asScala
              .filter(Files.isDirectory(_))
              .toList
              .foreach { dir =>
                migrateDirectory(
                  dir,
                  fileName => readResource(s"prompts/${dir.getFileName}/$fileName", loader)
                )
              }
          }
      } match
        case Success(_) =>
          // Write the marker through a uniquely named temp file and a move, so a failed write leaves no
          // partial marker behind.
          val tmp = marker.resolveSibling(s"$MarkerName.${UUID.randomUUID()}.tmp")
          Try {
            Files.writeString(tmp, Instant.now().toString)
            Files.move(tmp, marker, StandardCopyOption.REPLACE_EXISTING)
            logger.info(s"Bundled-resource migration completed for ${marker.getParent.toAbsolutePath}")
          } match
            case Success(_) => ()
            case Failure(e) =>
              logger.warn(s"Failed to write the migration marker ${marker.toAbsolutePath}: ${e.getMessage}")
              // This cleanup is best-effort, and its result is ignored.
              Try(Files.deleteIfExists(tmp))
        case Failure(e) =>
          // No marker is written, so the next start retries the migration.
          logger.warn(s"Bundled-resource migration did not complete; it will retry on the next start: ${e.getMessage}")
end BundledResourceMigrator
