package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import java.nio.file.{Files, Path}
import java.util.regex.Pattern
import unnamed.DiscordApi.JsonFields

/** Resolves attachment URLs from the gateway to local file paths.
  *
  * Activity attachments are stored in conversation directories as
  * local files. This object maps gateway URLs back to those paths.
  */
object AttachmentResolver extends LazyLogging:

  val DiscordMessageLimit = 2000

  val MarkdownImagePattern = """!\[([^\]]*)\]\(([^)]+)\)""".r
  /**
   * The lookbehind excludes image syntax, so only links not prefixed by "!" match.
   */
  val MarkdownLinkPattern = """(?<!!)\[([^\]]+)\]\(([^)]+)\)""".r
  val BareLocalUrlPattern = """(https?://(?:localhost|127\.0\.0\.1)(?::\d+)?/\S+)""".r
  /**
   * Requires an absolute path ending in an extension of 1 to 10 word characters, not embedded in a
   * longer word.
   */
  val BareFilePathPattern = """(?<!\w)((?:/[\w.@:+-]+)+\.\w{1,10})(?!\w)""".r

  private val ImageExtensions = Set(".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp")

  /** Strips bot mentions from message text. */
  def stripBotMention(text: String, botId: Option[String]): String =
    botId.fold(text): id =>
      // Pattern.quote makes the id literal, and both <@id> and <@!id> are removed.
      text.replaceAll(s"<@!?${Pattern.quote(id)}>", "").trim

  /** Checks whether a Discord message refers to the given id.
    *
    * Returns true when `botUserId` is defined and the message
    * mentions that id or replies to a message authored by it.
    */
  def matchesChannelFilter(json: Json, botUserId: Option[String]): Boolean =
    botUserId.exists: botId =>
      val mentions = JsonFields.getMentions(json)
      mentions.exists(m =>
        m.hcursor.downField("id").as[String].toOption.contains(botId)
      ) ||
      JsonFields.getReferencedAuthorId(json).contains(botId)

  /** Split long text into chunks of at most `maxLen` chars.
    * Splits on paragraph boundaries (\n\n) first, then single newlines,
    * then character boundaries as fallback. */
  def splitMessage(text: String, maxLen: Int): List[String] =
    if text.length <= maxLen then List(text)
    else
      // Find a good split point near the limit
      val cut =
        val lastDouble = text.lastIndexOf("\n\n", maxLen - 2)
        // A break is used only past the midpoint, so each chunk keeps at least half the limit, and
        // the delimiter stays with the head. maxLen must be positive, or the recursion makes no
        // progress.
        if lastDouble > maxLen / 2 then lastDouble + 2
        else
          val lastNewline = text.lastIndexOf('\n', maxLen - 1)
          if lastNewline > maxLen / 2 then lastNewline + 1
          else maxLen
      val (head, tail) = text.splitAt(cut)
      head :: splitMessage(tail, maxLen)

  def isImageFile(path: Path): Boolean =
    val ext = path.getFileName.toString.toLowerCase
    ImageExtensions.exists(ext.endsWith(_))

  /** Resolves an attachment reference to a local file.
    *
    * Handles two forms:
    *  1. Absolute paths — accepted only when they lie under dataDir.
    *  2. Gateway API URLs — activity attachments and agent avatar.
    *
    * For gateway URLs the method maps back to local paths:
    * - `/files/actions/{name}`      -> conversation actions dir
    * - `/files/action_N_*`          -> search for matching file in actions dir
    * - `/files/attachments/{name}` -> conversation attachments dir
    * - `/files/{relativePath}`      -> file under the conversation dir
    * - `/agent/avatar`              -> agent-profile avatar file
    */
  def resolveAttachment(text: String, context: BridgeEnv): Option[Path] =

    // Try parsing as absolute path under dataDir
    if text.startsWith("/") then
      // normalize collapses ".." before the prefix check, and Path.startsWith compares whole name
      // elements, not string prefixes.
      val path = Path.of(text).normalize()
      if path.startsWith(context.dataDir) &&
        Files.exists(path) && Files.isRegularFile(path)
      then
        return Some(path)
      else
        logger.debug(
          s"Absolute path outside whitelisted dataDir, ignoring (length=${text.length})",
        )

    // Format: {host}/api/v1/activities/{activityId}/files/actions/{filename}
    val actionsPattern = """.*/api/v1/activities/([^/]+)/files/actions/(.+)""".r
    // Forms are tried from most to least specific, because the generic /files/ pattern would also
    // match actions and attachments URLs.
    text match
      // The normalized target must stay inside the activity dir, so a file name containing ".."
      // cannot reach outside it.
      case actionsPattern(activityId, fileName) =>
        findActivityDir(context, activityId)
          .flatMap(dir =>
            Some(dir.resolve("actions").resolve(fileName))
              .filter(_.normalize().startsWith(dir.normalize()))
          )
          .filter(Files.exists(_)) match
          case Some(p) => return Some(p)
          case None =>
      case _ =>

    // Format: {host}/api/v1/activities/{activityId}/files/action_N_*
    // Search the actions dir for a matching file
    val actionPattern = """.*/api/v1/activities/([^/]+)/files/(action_\d+)""".r
    text match
      case actionPattern(activityId, actionPrefix) =>
        findActivityDir(context, activityId) match
          case Some(activityDir) =>
            val actionsDir = activityDir.resolve("actions")
            if Files.isDirectory(actionsDir) then
              try
                val stream = Files.list(actionsDir)
                try
                  val iter = stream.iterator()
                  var found: Option[Path] = None
                  while iter.hasNext && found.isEmpty do
                    val p = iter.next()
                    // The first entry in listing order wins. That order is not defined, so with
                    // several matching files any one may be returned.
                    val name = p.getFileName.toString
                    if name.startsWith(actionPrefix) && !name.drop(actionPrefix.length).headOption.exists(_.isDigit) then
                      found = Some(p)
                  if found.isDefined then return found
                finally stream.close()
              catch case _: Exception => ()
          case None =>
      case _ =>

    // Try parsing as gateway attachment URL
    // Format: {host}/api/v1/activities/{activityId}/files/attachments/{filename}
    val attachmentPattern = """.*/api/v1/activities/([^/]+)/files/attachments/(.+)""".r
    text match
      case attachmentPattern(activityId, fileName) =>
        findActivityDir(context, activityId)
          .flatMap(dir =>
            Some(dir.resolve("attachments").resolve(fileName))
              .filter(_.normalize().startsWith(dir.normalize()))
          )
          .filter(Files.exists(_)) match
          case Some(p) => return Some(p)
          case None =>
      case _ =>

    // Format: {host}/api/v1/activities/{activityId}/files/{relativePath}
    // Catches attachments/, actions/, and arbitrary files written directly
    // to the activity directory (e.g. action_0_result.png by name).
    val attachmentFilePattern = """.*/api/v1/activities/([^/]+)/files/(.+)""".r
    text match
      case attachmentFilePattern(activityId, relPath) =>
        findActivityDir(context, activityId) match
          case Some(activityDir) =>
            // Try the path as-is under the activity directory
            val candidate = activityDir.resolve(relPath).normalize()
            // Ensure it doesn't escape the activity directory (path traversal guard)
            if candidate.startsWith(activityDir) &&
              Files.exists(candidate) && Files.isRegularFile(candidate)
            then return Some(candidate)
          case None =>
      case _ =>
    // Format: {host}/api/v1/agent/avatar
    if text.matches(""".*/api/v1/agent/avatar$""") then
      AgentProfile.findAvatarFile(context.dataDir).filter(Files.isRegularFile(_)) match
        case Some(p) => return Some(p)
        case None =>

    None

  private def findActivityDir(context: BridgeEnv, activityId: String): Option[Path] =
    // A store failure and a missing activity or conversation all yield None.
    context.conversationStore.findActivity(activityId).toOption.flatMap:
      _.flatMap: activity =>
        context.conversationStore.findConversation(activity.conversationId).toOption.flatMap:
          _.map: conv =>
            ConversationDirectories.conversationPath(context.dataDir, conv.title, conv.id)
