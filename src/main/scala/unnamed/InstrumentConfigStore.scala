/*
 * Keeps a single JSON file of dynamic instrument configs (prompt instruments, API endpoints, MCP
 * endpoints and RSS feeds) under the base directory. Each add or remove call reads the whole file,
 * rebuilds one list and writes the whole file back. All reads and writes share one lock, so these
 * read-modify-write cycles do not interleave within this instance. Any missing, unreadable or
 * unparsable file loads as an empty config set rather than failing.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import io.circe.syntax.*

import java.nio.file.*
import scala.util.Try

/**
 * JSON file persistence for dynamic instrument configs.
 *
 * @param path Base directory path
 */
class InstrumentConfigStore(path: Path) extends LazyLogging {

  private val instrumentsDir = path.resolve("instruments")
  /**
   * The single file that holds every category; each write replaces it entirely.
   */
  private val configPath = instrumentsDir.resolve("dynamic-instruments.json")
  /**
   * JVM monitors are reentrant, so the mutators can hold this lock and still call loadConfigs and
   * writeConfigs, which take it again.
   */
  private val lock = new Object

  // Runs at construction, so a directory that cannot be created makes the constructor throw.
  Files.createDirectories(instrumentsDir)

  /** Load all persisted instrument configs from disk. */
  def loadConfigs: DynamicInstrumentConfigs = lock.synchronized {
    if (!Files.exists(configPath)) {
      DynamicInstrumentConfigs.empty
    } else {
      // The recover catches any non-fatal read error, so the trailing get returns the empty
      // configs instead of rethrowing.
      Try {
        val json = Files.readString(configPath)
        decode[DynamicInstrumentConfigs](json) match {
          case Right(configs) =>
            logger.debug(s"Loaded ${configs.totalSize} dynamic instrument configs")
            configs
          case Left(error) =>
            logger.warn(s"Failed to parse dynamic instrument configs: ${error.getMessage}")
            DynamicInstrumentConfigs.empty
        }
      }.recover { case ex =>
        logger.warn(s"Failed to read dynamic instrument config file: ${ex.getMessage}")
        DynamicInstrumentConfigs.empty
      }.get
    }
  }

  /**
   * Serializes with two-space indentation; failures come back as a Failure instead of being
   * thrown.
   */
  private def writeConfigs(configs: DynamicInstrumentConfigs): Try[Unit] = lock.synchronized {
    Try {
      val json = configs.asJson.spaces2
      Files.writeString(configPath, json)
      logger.debug(s"Saved ${configs.totalSize} dynamic instrument configs")
    }
  }

  /** Add or update a prompt-backed instrument. */
  def addPromptInstrument(prompt: PromptInstrumentConfig): Try[Unit] = lock.synchronized {
    val c = loadConfigs
    // Dropping any entry with the same id and then appending makes this an upsert, and an updated
    // entry moves to the end of its list.
    val updated = DynamicInstrumentConfigs.create(
      c.promptInstruments.filterNot(_.id == prompt.id) :+ prompt,
      c.apiEndpoints,
      c.mcpEndpoints,
      c.rssFeeds)
    writeConfigs(updated)
  }

  /** Add or update an API-backed instrument. */
  def addApiEndpoint(endpoint: ApiEndpointConfig): Try[Unit] = lock.synchronized {
    val c = loadConfigs
    val updated = DynamicInstrumentConfigs.create(
      c.promptInstruments,
      c.apiEndpoints.filterNot(_.id == endpoint.id) :+ endpoint,
      c.mcpEndpoints,
      c.rssFeeds)
    writeConfigs(updated)
  }

  /** Add or update an MCP-backed tool source. */
  def addMcpEndpoint(mcpEndpoint: McpEndpoint): Try[Unit] = lock.synchronized {
    val c = loadConfigs
    val updated = DynamicInstrumentConfigs.create(
      c.promptInstruments,
      c.apiEndpoints,
      c.mcpEndpoints.filterNot(_.id == mcpEndpoint.id) :+ mcpEndpoint,
      c.rssFeeds)
    writeConfigs(updated)
  }

  /** Remove an MCP tool source by ID. */
  def removeMcpEndpoint(id: String): Try[Unit] = lock.synchronized {
    val c = loadConfigs
    // An unknown id leaves the lists unchanged, but the file is still rewritten.
    val updated = DynamicInstrumentConfigs.create(
      c.promptInstruments,
      c.apiEndpoints,
      c.mcpEndpoints.filterNot(_.id == id),
      c.rssFeeds)
    writeConfigs(updated)
  }

  /** Add or update an RSS feed instrument. */
  def addRssFeed(feed: RssFeedConfig): Try[Unit] = lock.synchronized {
    val c = loadConfigs
    val updated = DynamicInstrumentConfigs.create(
      c.promptInstruments,
      c.apiEndpoints,
      c.mcpEndpoints,
      c.rssFeeds.filterNot(_.id == feed.id) :+ feed)
    writeConfigs(updated)
  }

  /** Remove an instrument by ID or RSS feed name. */
  def removeById(id: String): Try[Unit] = lock.synchronized {
    val c = loadConfigs
    val updated = DynamicInstrumentConfigs.create(
      c.promptInstruments.filterNot(_.id == id),
      c.apiEndpoints.filterNot(_.id == id),
      c.mcpEndpoints.filterNot(_.id == id),
      c.rssFeeds.filterNot(feed => feed.id == id || feed.name == id))
    writeConfigs(updated)
  }
}
