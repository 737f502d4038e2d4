package hefty.core.instrument

import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

/**
 * A tool the agent can call: it describes itself with metadata and runs on JSON input.
 * Built-in instruments, dynamic ones (prompt, API endpoint, RSS feed, MCP tool), platform
 * services and plugin instruments all implement this.
 */
trait Instrument:
  /** Unique name the planner calls the instrument by. */
  def name: String
  /** Where the instrument comes from. */
  def origin: InstrumentOrigin
  /** How much harm a call can do; checked against role and persona ceilings. */
  def riskLevel: RiskLevel
  /** Description, schemas, timeouts and keywords. */
  def metadata: InstrumentMetadata

  /** Runs the instrument on the given input. */
  def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult]

  /** Reports whether the instrument can currently be used. */
  def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth]

  /** What the instrument can touch, derived from its metadata. */
  def descriptor: InstrumentDescriptor = InstrumentDescriptor.from(metadata)

/**
 * Self-description of an instrument.
 *
 * @param sideEffects what a call may affect outside the agent ("network", "filesystem", "shell", ...)
 * @param defaultTimeoutMs timeout used when nothing overrides it
 * @param maxTimeoutMs hard upper bound for one call
 * @param keywords terms the discovery instrument matches against
 * @param localizations per-language name, description, keywords and parameter descriptions
 */
final case class InstrumentMetadata(
  name: String,
  category: InstrumentCategory,
  description: String,
  accessMode: AccessMode,
  platform: Platform,
  inputSchema: Json,
  outputSchema: Json,
  sideEffects: List[String] = Nil,
  defaultTimeoutMs: Long = 60000L,
  maxTimeoutMs: Long = 300000L,
  keywords: List[String] = Nil,
  localizations: Map[String, LocalizedStrings] = Map.empty
)

/** Localized texts of one instrument in one language. */
final case class LocalizedStrings(
  name: Option[String] = None,
  description: Option[String] = None,
  keywords: Option[List[String]] = None,
  parameters: Option[Map[String, ParamStrings]] = None
)

object LocalizedStrings:
  given io.circe.Encoder[LocalizedStrings] = io.circe.Encoder.AsObject.derived
  given io.circe.Decoder[LocalizedStrings] = io.circe.Decoder.derived

/** Localized texts of one parameter. */
final case class ParamStrings(description: Option[String] = None)

object ParamStrings:
  given io.circe.Encoder[ParamStrings] = io.circe.Encoder.AsObject.derived
  given io.circe.Decoder[ParamStrings] = io.circe.Decoder.derived

/** The capabilities an instrument exercises. */
final case class InstrumentDescriptor(capabilities: List[Capability])

object InstrumentDescriptor:
  /** Capabilities follow from the declared side effects, and from the category when none are declared. */
  def from(metadata: InstrumentMetadata): InstrumentDescriptor =
    val fromEffects = metadata.sideEffects.flatMap(Capability.fromSideEffect)
    val caps =
      if fromEffects.nonEmpty then fromEffects
      else Capability.fromCategory(metadata.category).toList
    InstrumentDescriptor(caps.distinct)

/** Execution health of an instrument. */
enum InstrumentHealth:
  case Healthy
  case Unavailable(reason: String)

/** Whether an instrument may run alongside others or must run alone. */
enum AccessMode:
  case Shared, Exclusive

object AccessMode:
  given io.circe.Encoder[AccessMode] = io.circe.Encoder.encodeString.contramap(_.toString)
  given io.circe.Decoder[AccessMode] = io.circe.Decoder.decodeString.emap(s =>
    AccessMode.values.find(_.toString.equalsIgnoreCase(s)).toRight(s"Invalid access mode: $s"))

/** Operating systems an instrument runs on. */
enum Platform:
  case All, Linux, MacOS, Windows

object Platform:
  /** The operating system this JVM runs on. */
  def current: Platform =
    val os = System.getProperty("os.name", "").toLowerCase
    if os.contains("win") then Windows
    else if os.contains("mac") || os.contains("darwin") then MacOS
    else Linux

/** Grouping of instruments shown in prompts and used by role filters. */
enum InstrumentCategory:
  case Filesystem, Network, Process, Shell, System

object InstrumentCategory:
  /** Lower-case name, e.g. "network". */
  def asString(category: InstrumentCategory): String = category.toString.toLowerCase

  /** Parses a name case-insensitively. */
  def fromString(s: String): Option[InstrumentCategory] =
    values.find(_.toString.equalsIgnoreCase(s.trim))

/** What an instrument can touch. */
enum Capability:
  case Network, Filesystem, Shell, Process, System

object Capability:
  given io.circe.Encoder[Capability] = io.circe.Encoder.encodeString.contramap(_.toString.toLowerCase)

  /** Capability named by a side effect such as "network" or "filesystem". */
  def fromSideEffect(effect: String): Option[Capability] =
    values.find(_.toString.equalsIgnoreCase(effect.trim))

  def fromCategory(category: InstrumentCategory): Option[Capability] = category match
    case InstrumentCategory.Filesystem => Some(Filesystem)
    case InstrumentCategory.Network => Some(Network)
    case InstrumentCategory.Shell => Some(Shell)
    case InstrumentCategory.Process => None
    case InstrumentCategory.System => Some(System)
