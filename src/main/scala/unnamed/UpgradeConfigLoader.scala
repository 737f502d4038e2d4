/*
 * Reads the upgrade configuration from a fixed JSON file inside a given directory, falling back to
 * defaults when the file is absent, unreadable, malformed or fails to decode.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import com.typesafe.scalalogging.Logger
import io.circe.parser.parse

import java.nio.file.Files
import java.nio.file.Path

object UpgradeConfigLoader extends LazyLogging:

  /** Public, so UpgradeConfigRoutes logs its config saves under this loader's name. */
  override lazy val logger: Logger = Logger(getClass.getName)

  val ConfigFile = "upgrade.json"

  /**
   * Never throws for a bad file: every failure path returns UpgradeConfig.getDefault(). Only the
   * missing-file case logs at info; the failure cases log at debug.
   */
  def loadConfig(path: Path): UpgradeConfig =
    val resolvedPath = path.resolve(ConfigFile)
    if Files.exists(resolvedPath) then
      try {
        val content = Files.readString(resolvedPath)
        // toOption drops the parse error detail, so invalid JSON is logged without its position or
        // cause.
        parse(content).toOption match
          case Some(json) =>
            json.as[UpgradeConfig] match
              case Right(config) =>
                logger.info("Loaded upgrade config from {}", resolvedPath)
                config
              case Left(failure) =>
                logger.debug("Failed to decode upgrade config file: {}", failure.getMessage)
                UpgradeConfig.getDefault()
          case None =>
            logger.debug("Failed to parse upgrade config file: invalid JSON")
            UpgradeConfig.getDefault()
      } catch {
        // Catches read errors such as denied permissions or content that is not valid UTF-8, so a
        // broken file still yields defaults.
        case e: Exception =>
          logger.debug("Failed to read upgrade config file: {}", e.getMessage)
          UpgradeConfig.getDefault()
      }
    else
      logger.info("Upgrade config file not found, using defaults")
      UpgradeConfig.getDefault()
