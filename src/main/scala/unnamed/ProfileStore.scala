package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.parser.*
import java.nio.file.{ Files, Path }

import scala.collection.mutable.ListBuffer

/** Writes user profile data (publicKey, displayName, accounts) as JSON files to a known path.
  *
  * Layout:
  * <path>/profiles/
  * <userId>/
  * profile.json ← { "publicKey": "...", "displayName": "Alice", ... }
  */
object ProfileStore extends LazyLogging:

  private val ProfilesDir = "profiles"
  private val ProfileFile = "profile.json"

  /** Builds the profile directory path for the given userId, which must name a directory directly inside the
    * profiles directory.
    */
  private def profileDir(path: Path, userId: String): Path =
    val base = path.resolve(ProfilesDir).normalize()
    val dir = base.resolve(userId).normalize()
    // Both paths are normalized first, so "../x" becomes <path>/x and fails startsWith, and an
    // absolute id resolves to itself and also fails. "" or "." normalize to base and are rejected
    // by the equality test.
    if !dir.startsWith(base) || dir == base then
      throw new IllegalArgumentException(s"Invalid user id for profile path: $userId")
    dir

  /** Writes a profile.json file for the user. The userId is written as the public key.
    *
    * Account entries (keys starting with "account.") are nested into an "accounts" JSON object.
    *
    * Overwrites any existing file.
    *
    * @param path
    *   root directory
    * @param userId
    *   the user's identity
    * @param displayName
    *   the user's display name (shown in profile metadata)
    * @param settings
    *   profile metadata entries — "account.*" keys are nested into "accounts"
    */
  def saveProfile(
    path: Path,
    userId: String,
    displayName: Option[String],
    settings: Map[String, String],
  ): Unit =
    // Every failure, including an invalid userId, is only logged, so callers cannot tell whether
    // the write happened.
    try {
      val dir = profileDir(path, userId)
      Files.createDirectories(dir)
      val buffer = ListBuffer[(String, Json)]()
      buffer += ("publicKey" -> Json.fromString(userId))
      // An empty display name is left out of the file, the same as None.
      displayName.filter(_.nonEmpty).foreach(v => buffer += ("displayName" -> Json.fromString(v)))
      val accountPairs = settings.view
        .filter(_._1.startsWith("account."))
        .toSeq
        .map { case (k, v) => k.stripPrefix("account.") -> Json.fromString(v) }
      // The "accounts" key is written only when at least one account entry exists.
      if accountPairs.nonEmpty then buffer += ("accounts" -> Json.obj(accountPairs*))
      // Other profile entries (non-account) as top-level string fields
      settings.view
        .filterKeys(k => !k.startsWith("account."))
        .foreach { case (k, v) =>
          buffer += (k -> Json.fromString(v))
        }
      val json = Json.obj(buffer.toSeq*)
      val profilePath = dir.resolve(ProfileFile)
      Files.writeString(profilePath, json.spaces2)
      logger.debug(
        s"User profile snapshot written to $profilePath (${buffer.size} fields, ${json.spaces2.length} bytes)"
      )
    } catch {
      case e: Exception => logger.warn(s"Failed to write user profile snapshot: ${e.getMessage}")
    }

  /** Reads a user's profile.json from disk. Returns None if the file doesn't exist, can't be read or can't be parsed.
    */
  def loadProfile(path: Path, userId: String): Option[Json] =
    // An invalid userId throws here, outside the try, instead of returning None.
    val profilePath = profileDir(path, userId).resolve(ProfileFile)
    if !Files.exists(profilePath) then
      logger.debug(s"User profile file not found at $profilePath")
      None
    else
      try
        val raw = Files.readString(profilePath)
        // Malformed JSON gives None, the same result as a missing file.
        val result = parse(raw).toOption
        logger.debug(s"User profile read from $profilePath — parsed=${result.isDefined}")
        result
      catch
        case e: Exception =>
          logger.warn(s"Failed to read user profile file: ${e.getMessage}")
          None
