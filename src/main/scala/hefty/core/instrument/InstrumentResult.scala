package hefty.core.instrument

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*
import unnamed.AttachmentRef

import java.nio.file.{Path, Paths}

/**
 * Everything an instrument call knows about its caller.
 *
 * @param conversationDir the conversation's data directory, where activity files and attachments live
 * @param agentToken short-lived token that lets the instrument call the agent's own API
 * @param maxTimeoutMs the timeout this call runs under
 * @param stopRequested true once the user asked the activity to stop
 */
final case class InvocationContext(
  activityId: String,
  sessionId: String,
  parentActivityId: Option[String] = None,
  autonomous: Boolean = false,
  publicKey: Option[String] = None,
  dataDir: Option[Path] = None,
  conversationDir: Option[String] = None,
  agentToken: Option[String] = None,
  localApiBaseUrl: Option[String] = None,
  userAgent: Option[String] = None,
  maxTimeoutMs: Option[Long] = None,
  planSlug: Option[String] = None,
  purchasedPlugins: List[String] = Nil,
  agentLanguage: Option[String] = None,
  stopRequested: () => Boolean = () => false
):
  /** Directory for this activity's files: the conversation directory. */
  def activityDir: Option[Path] = conversationDir.map(Paths.get(_))

  /** Resolves a relative path against the activity directory; absolute paths are kept. */
  def resolvePath(path: String): Path =
    val p = Paths.get(path)
    if p.isAbsolute then p.normalize()
    else activityDir.map(_.resolve(p)).getOrElse(p.toAbsolutePath).normalize()

/** Outcome of a call. */
enum InstrumentResultStatus:
  case Success, Error

/** Machine-readable failure of a call. */
final case class InstrumentError(code: String, message: String, details: Option[Json])

/**
 * What an action produced: its text streams and the files it attached. Stored per action and
 * read back when prompts quote action output.
 */
final case class ActionOutputEnvelope(
  stdout: String,
  stderr: String,
  attachments: List[AttachmentRef] = Nil
)

object ActionOutputEnvelope:
  given Encoder[ActionOutputEnvelope] = Encoder.AsObject.derived
  given Decoder[ActionOutputEnvelope] = Decoder.instance { c =>
    for
      stdout <- c.getOrElse[String]("stdout")("")
      stderr <- c.getOrElse[String]("stderr")("")
      attachments <- c.getOrElse[List[AttachmentRef]]("attachments")(Nil)
    yield ActionOutputEnvelope(stdout, stderr, attachments)
  }

/**
 * Result of one instrument call.
 *
 * @param data the output, for text results an [[ActionOutputEnvelope]] as JSON
 * @param llmUsage usage of any language model the instrument called itself
 * @param serviceUsage platform service credits the call consumed
 */
final case class InstrumentResult(
  status: InstrumentResultStatus,
  data: Option[Json],
  error: Option[InstrumentError],
  durationMs: Long,
  llmUsage: Option[Json] = None,
  serviceUsage: Option[Json] = None
)

object InstrumentResult:
  /** A result carrying text output as an [[ActionOutputEnvelope]]. */
  def stdio(
    stdout: String,
    stderr: String = "",
    status: InstrumentResultStatus = InstrumentResultStatus.Success,
    error: Option[InstrumentError] = None,
    durationMs: Long = 0L,
    llmUsage: Option[Json] = None,
    attachments: List[AttachmentRef] = Nil
  ): InstrumentResult =
    InstrumentResult(
      status = status,
      data = Some(ActionOutputEnvelope(stdout, stderr, attachments).asJson),
      error = error,
      durationMs = durationMs,
      llmUsage = llmUsage
    )

/** i18n keys for instrument texts. */
object InstrumentI18n:
  private val CategoryPrefix = "instrument.category."
  private val PlatformServicePrefix = "instrument.platform."

  /** Key of a category's display name, e.g. "instrument.category.network". */
  def categoryKey(category: InstrumentCategory): String =
    CategoryPrefix + InstrumentCategory.asString(category)

  /**
   * The instrument name segment of a platform service translation key:
   * "instrument.platform.web_search.description" gives Some("web_search"); other keys None.
   */
  def platformServiceKeySegment(key: String): Option[String] =
    if key.startsWith(PlatformServicePrefix) then
      key.stripPrefix(PlatformServicePrefix).split('.').headOption.filter(_.nonEmpty)
    else None
