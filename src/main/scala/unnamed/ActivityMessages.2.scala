package unnamed

import io.circe._

import java.nio.file.Path

object ActivityMessages:

  // --- ActivityEvent variants ---

  final case class PollResult(updates: List[Json]) extends ActivityEvent
  /**
   * Keeps the Throwable itself, unlike UserResolutionFailed and BotIdentityFailed, which carry
   * only a String.
   */
  final case class PollError(error: Throwable) extends ActivityEvent
  /**
   * A payload-free object, so every tick is the same value and equal to any other.
   */
  case object PollTick extends ActivityEvent

  final case class UserResolved(
    chatId: Long,
    messageId: Long,
    messageText: String,
    username: String,
    firstName: Option[String],
    publicKey: String,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    externalThreadId: String,
    threadName: String,
    attachments: List[FileAttachment],
  ) extends ActivityEvent

  /**
   * These three carry an optional Int thread id, while UserResolved carries a String
   * externalThreadId instead.
   */
  final case class UserUnknown(chatId: Long, username: String, messageThreadId: Option[Int]) extends ActivityEvent
  final case class UserResolutionFailed(chatId: Long, error: String, messageThreadId: Option[Int]) extends ActivityEvent
  final case class CommandResult(chatId: Long, text: String, messageThreadId: Option[Int]) extends ActivityEvent
  final case class BotIdentityResolved(username: String, userId: Long) extends ActivityEvent
  final case class BotIdentityFailed(reason: String) extends ActivityEvent

  // --- Timer keys ---

  case object PollTimerKey

  // --- DrainTimeout ---

  case object DrainTimeout extends ActivityEvent

  // --- File references ---

  case class FileRef(label: String, private val ref: String, fullMatch: String, path: Path, isImage: Boolean)
