package unnamed

import com.typesafe.config.Config
import hefty.core.instrument.InstrumentMetadata

import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * Timeout limits for instrument calls.
 *
 * Overrides are keyed by instrument name, by an origin key ("_prompt", "_mcp_client",
 * "_rss_feed", "_platform_service") for every instrument of that origin, or by "_default" for
 * all instruments.
 *
 * @param actionTimeoutBufferMs grace added to the limit before an action is cut off
 * @param userOverrideNames override keys the user set, apart from "_default"
 */
final case class InstrumentTimeoutConfig(
  overrides: Map[String, InstrumentTimeoutConfig.Entry],
  actionTimeoutBufferMs: Long,
  userOverrideNames: Set[String]
):
  /** The override for every instrument, if set. */
  def globalDefault: Option[InstrumentTimeoutConfig.Entry] = overrides.get(InstrumentTimeoutConfig.DefaultKey)

  /**
   * Maximum time for one call: the instrument's own override, else its origin's, else the
   * global one, else the limit its metadata declares.
   */
  def resolveMax(name: String, metadata: InstrumentMetadata, originKey: Option[String]): Long =
    overrides.get(name)
      .orElse(originKey.flatMap(overrides.get))
      .orElse(globalDefault)
      .map(_.maxMs)
      .getOrElse(metadata.maxTimeoutMs)

object InstrumentTimeoutConfig:
  /** One override: the maximum call time in milliseconds. */
  final case class Entry(maxMs: Long)

  val DefaultKey = "_default"
  val OverridesPath = "hefty.instruments.timeouts.overrides"
  val BufferPath = "hefty.instruments.timeouts.action-buffer-ms"
  val DefaultBufferMs = 5000L

  /** Reads overrides (name = milliseconds) and the action buffer from the config. */
  def fromConfig(config: Config): InstrumentTimeoutConfig =
    val overrides: Map[String, Entry] =
      if config.hasPath(OverridesPath) then
        val obj = config.getObject(OverridesPath)
        obj.keySet.asScala.toList.flatMap { key =>
          Try(obj.toConfig.getLong(s"\"$key\"")).toOption.map(key -> Entry(_))
        }.toMap
      else Map.empty
    val buffer = if config.hasPath(BufferPath) then config.getLong(BufferPath) else DefaultBufferMs
    InstrumentTimeoutConfig(overrides, buffer, overrides.keySet - DefaultKey)

  /** Config entries that persist the given overrides under [[OverridesPath]]. */
  def toConfigMap(overrides: Map[String, Entry]): Map[String, Any] =
    overrides.map { case (name, entry) => s"$OverridesPath.\"$name\"" -> java.lang.Long.valueOf(entry.maxMs) }

/** Persists timeout overrides in the user config (hefty.conf in the data directory). */
object TimeoutOverridesStore:
  /** Replaces all stored overrides with the given config entries. */
  def save(dataDir: java.nio.file.Path, configMap: Map[String, Any]): Unit =
    UserConfigStore.removeUserConfigKeys(dataDir, Set(InstrumentTimeoutConfig.OverridesPath))
    UserConfigStore.saveUserConfig(dataDir, configMap)
