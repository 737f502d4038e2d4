package hefty.core.common

import io.circe.Json

/**
 * The application's typed errors. Each is a Throwable, so it can travel in a failed Future or Try,
 * and carries a stable code that the JSON error body reports next to its message.
 */
sealed abstract class HeftyError(val message: String, val cause: Option[Throwable] = None)
    extends Exception(message, cause.orNull):

  /** Stable machine-readable code, e.g. POLICY_REJECTED. */
  def code: String

  /** JSON error body: {"error": message, "code": code}. */
  def toJson: Json = Json.obj(
    "error" -> Option(message).fold(Json.Null)(Json.fromString),
    "code"  -> Json.fromString(code)
  )

object HeftyError:

  final case class Unauthorized(override val message: String) extends HeftyError(message):
    def code = "UNAUTHORIZED"

  final case class Forbidden(override val message: String) extends HeftyError(message):
    def code = "FORBIDDEN"

  final case class PolicyRejected(override val message: String) extends HeftyError(message):
    def code = "POLICY_REJECTED"

  final case class InvalidParams(override val message: String) extends HeftyError(message):
    def code = "INVALID_PARAMS"

  final case class ConflictError(override val message: String) extends HeftyError(message):
    def code = "CONFLICT"

  /** A missing resource, named by its kind and id. */
  final case class NotFound(resourceType: String, id: String)
      extends HeftyError(s"$resourceType not found: $id"):
    def code = "NOT_FOUND"

  final case class SessionError(override val message: String) extends HeftyError(message):
    def code = "SESSION_ERROR"

  final case class ConversationError(override val message: String) extends HeftyError(message):
    def code = "CONVERSATION_ERROR"

  final case class InstrumentError(override val message: String) extends HeftyError(message):
    def code = "INSTRUMENT_ERROR"

  final case class KnowledgeError(override val message: String) extends HeftyError(message):
    def code = "KNOWLEDGE_ERROR"

  final case class ResourceError(override val message: String) extends HeftyError(message):
    def code = "RESOURCE_ERROR"

  final case class InitiativeError(override val message: String) extends HeftyError(message):
    def code = "INITIATIVE_ERROR"

  final case class CognitionError(override val message: String) extends HeftyError(message):
    def code = "COGNITION_ERROR"

  /** No AI provider is configured, so cognition cannot run (answered with 503). */
  final case class CognitionNotConfigured(override val message: String) extends HeftyError(message):
    def code = "COGNITION_NOT_CONFIGURED"

  final case class StorageError(override val message: String, override val cause: Option[Throwable] = None)
      extends HeftyError(message, cause):
    def code = "STORAGE_ERROR"

  final case class ConfigError(override val message: String) extends HeftyError(message):
    def code = "CONFIG_ERROR"

  final case class TimeoutError(override val message: String) extends HeftyError(message):
    def code = "TIMEOUT_ERROR"

  final case class InternalError(override val message: String, override val cause: Option[Throwable] = None)
      extends HeftyError(message, cause):
    def code = "INTERNAL_ERROR"

  /** A chat cannot be processed because no AI provider is configured. */
  def conversationAiProviderUnavailable(): HeftyError =
    CognitionNotConfigured("No AI provider is configured")

  def notFound(resourceType: String, id: String): HeftyError = NotFound(resourceType, id)

  def accessDenied(message: String): HeftyError = Forbidden(message)

  /** The conversation still has running activities, so the request conflicts with its state. */
  def activityStillRunning(message: String): HeftyError = ConflictError(message)
