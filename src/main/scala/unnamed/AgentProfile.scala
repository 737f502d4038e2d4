package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.parser.*
import scala.jdk.CollectionConverters.*

import java.nio.file.{Files, Path}
import java.util.Base64

/** Filesystem-backed storage for the agent profile and avatar.
  *
  * The `agent/` subdirectory under the given path holds the profile snapshot and the raw avatar image.
  * [[agentDir]] namespaces these files under `agent/`.
  */
object AgentProfile extends LazyLogging {

  private final val AgentDir     = "agent"
  private final val ProfileFile  = "profile.json"
  private final val AvatarPrefix = "avatar"

  private def agentDir(path: Path): Path = path.resolve(AgentDir)

  def saveAvatar(path: Path, avatar: String): Option[Path] =
    // An empty string is a removal request: any stored avatar is deleted and None is returned.
    if avatar.isEmpty then
      deleteAvatar(path)
      None
    else
      try
        val (mime, data) =
          if avatar.startsWith("data:") then
            val semi = avatar.indexOf(';')
            val comma = avatar.indexOf(',')
            // "data:" is 5 characters, so semi > 5 requires a non-empty MIME type. For example,
            // "data:image/jpeg;base64,QUJD" gives mime "image/jpeg" and data "QUJD". Input that is
            // not a well-formed data URL is decoded whole as PNG.
            if semi > 5 && comma > semi then
              (avatar.substring(5, semi), avatar.substring(comma + 1))
            else
              ("image/png", avatar)
          else
            ("image/png", avatar)

        val ext = mime match
          case "image/jpeg" | "image/jpg" => "jpg"
          case "image/webp" => "webp"
          case "image/gif" => "gif"
          case "image/svg+xml" => "svg"
          // Unknown MIME types are stored with the png extension.
          case _ => "png"

        // Invalid Base64 throws here, which the catch below turns into None, keeping the old avatar.
        val bytes = Base64.getDecoder.decode(data)
        val dir = agentDir(path)
        Files.createDirectories(dir)
        // findAvatarFile returns the first "avatar.*" match, so an older file with a different
        // extension must go first.
        deleteAvatar(path)
        val avatarPath = dir.resolve(s"$AvatarPrefix.$ext")
        Files.write(avatarPath, bytes)
        logger.debug(s"Avatar persisted to $avatarPath (${bytes.length} bytes)")
        Some(avatarPath)
      catch
        case e: Exception =>
          logger.warn(s"Failed to persist avatar: ${e.getMessage}")
          None

  /** Persist a flat snapshot of the profile to `path/agent/profile.json`. Best-effort — failures are logged, never
   *  propagated.
   *
   *  The `avatar` field itself is NOT duplicated into the file — raw bytes live as `avatar.<ext>`. The snapshot
   *  records a filesystem `avatarPath` helper and, when a public URL is given, absolute `nameUrl` / `avatarUrl`
   *  pointers.
   */
  def writeProfile(
      path: Path,
      fields: Map[String, String],
      publicUrl: Option[String]
  ): Unit =
    try
      val dir = agentDir(path)
      Files.createDirectories(dir)
      val base: Seq[(String, Json)] =
        fields.view.filterKeys(_ != "avatar").toSeq.map { case (k, v) => k -> Json.fromString(v) }
      val avatarEntries: Seq[(String, Json)] =
        findAvatarFile(path)
          .map(p => Seq("avatarPath" -> Json.fromString(p.toAbsolutePath.toString)))
          .getOrElse(Seq.empty)
      val urlEntries: Seq[(String, Json)] = publicUrl.toSeq.flatMap { u =>
        // Dropping a trailing slash keeps the joined URLs free of "//".
        val s = u.stripSuffix("/")
        Seq(
          "nameUrl" -> Json.fromString(s"$s/api/v1/agent/name"),
          "avatarUrl" -> Json.fromString(s"$s/api/v1/agent/avatar")
        )
      }
      val allFields = base ++ avatarEntries ++ urlEntries
      val json = Json.obj(allFields: _*)
      val profilePath = dir.resolve(ProfileFile)
      Files.writeString(profilePath, json.spaces2)
      logger.debug(s"Profile snapshot written to $profilePath")
    catch
      case e: Exception =>
        logger.warn(s"Failed to write profile snapshot: ${e.getMessage}")

  /** Read the profile snapshot from `path/agent/profile.json`. */
  def readProfile(path: Path): Option[Json] =
    val profilePath = agentDir(path).resolve(ProfileFile)
    if Files.exists(profilePath) then
      try
        val raw = Files.readString(profilePath)
        // Malformed JSON also yields None, without a log entry.
        parse(raw).toOption
      catch
        case e: Exception =>
          logger.warn(s"Failed to read identity file: ${e.getMessage}")
          None
    else None

  /** Locate the current avatar file under `path/agent/`, if any. */
  def findAvatarFile(path: Path): Option[Path] =
    val dir = agentDir(path)
    if !Files.exists(dir) then None
    else
      try
        val stream = Files.list(dir)
        try
          stream.iterator().asScala
            .find(p => p.getFileName.toString.startsWith(s"$AvatarPrefix."))
        finally stream.close()
      catch case _: Exception => None

  /** Build the User-Agent string.
    *
    * Format: {name}Bot/1.0 ({contact}) Java/{version}
    * - {name}: profile `name` with whitespace stripped, or "HeftyBot" if unset
    * - {contact}: profile `httpContactUrl` if set, otherwise omitted (and its parentheses)
    * - {version}: {@code java.version} system property
    */
  def userAgent(path: Path): String =
    val profile = readProfile(path)
    // An empty name counts as unset, so it falls back to HeftyBot.
    val name = profile.flatMap(_.hcursor.get[String]("name").toOption).filter(_.nonEmpty)
    val contact = profile.flatMap(_.hcursor.get[String]("httpContactUrl").toOption).filter(_.nonEmpty)
    val javaVersion = System.getProperty("java.version", "unknown")

    // For example, name "My Agent" with no contact gives "MyAgentBot/1.0 Java/<java.version>".
    val botName = name.map(_.replaceAll("\\s+", "") + "Bot").getOrElse("HeftyBot")
    val contactPart = contact.map(c => s" ($c)").getOrElse("")

    s"$botName/1.0$contactPart Java/$javaVersion"

  /** Delete any existing avatar file(s) at `path/agent/`. Best-effort. */
  private def deleteAvatar(path: Path): Unit =
    findAvatarFile(path).foreach(p =>
      try Files.deleteIfExists(p)
      catch case _: Exception => ()
    )
}
