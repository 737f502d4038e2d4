package unnamed

import java.nio.file.Path

import io.circe.Json

// ---------------------------------------------------------------------------
// Chat-specific events
// ---------------------------------------------------------------------------

object ChatEvents:

  /** Raw gateway event with its type and JSON payload. */
  case class GatewayEvent(eventType: String, data: Json) extends ActivityEvent

  /** Message author resolved, with a registered public key. */
  case class UserResolved(
    channelId: String,
    messageId: String,
    messageText: String,
    username: String,
    globalName: Option[String],
    publicKey: String,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    externalThreadId: String,
    threadName: String,
    attachments: List[FileAttachment]
  ) extends ActivityEvent

  /** Message author is not known. */
  case class UserUnknown(channelId: String, username: String) extends ActivityEvent

  /** Message author could not be resolved. */
  case class UserResolutionFailed(channelId: String, error: String) extends ActivityEvent

  /** Command output to reply with in a channel. */
  case class CommandResult(channelId: String, text: String) extends ActivityEvent

  /** Slash command response. */
  case class SlashCommandResult(
    interactionId: String,
    interactionToken: String,
    text: String,
  ) extends ActivityEvent

  // -- Bot identity resolution ----------------------------------------------

  /** Bot identity lookup succeeded. */
  case class BotIdentityResolved(username: String, userId: String) extends ActivityEvent

  /** Bot identity lookup failed. */
  case object BotIdentityFailed extends ActivityEvent

  // -- Gateway bot URL resolution -------------------------------------------

  /** Gateway URL lookup succeeded. */
  case class GatewayBotResolved(url: String) extends ActivityEvent

  // -- Drain timeout ----------------------------------------------------------

  /** Drain timer expired. */
  case object DrainTimeout extends ActivityEvent

  // -- File refs --------------------------------------------------------------

  /** A file reference found in text. */
  case class FileRef(
    label: String,
    ref: String,
    fullMatch: String,
    path: Path,
    isImage: Boolean,
  )
