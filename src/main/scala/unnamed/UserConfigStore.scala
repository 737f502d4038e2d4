package unnamed

import com.typesafe.config.{Config, ConfigFactory, ConfigValueFactory}
import com.typesafe.scalalogging.LazyLogging

import java.nio.file.{Files, Path}

/**
 * Manages persistence of user configuration that overrides defaults.
 *
 * Config precedence: User config > supplied defaults
 *
 * The directory holding the user config is passed in by the caller.
 */
object UserConfigStore extends LazyLogging:
  private val FileName = "hefty.conf"

  private def resolveConfigFile(path: Path): Path = path.resolve(FileName)
  private val renderOpts = com.typesafe.config.ConfigRenderOptions.defaults()
    .setOriginComments(false)
    .setComments(false)
    .setJson(false)

  /**
   * Load user config from hefty.conf in the given directory if it exists.
   * Returns empty config if file doesn't exist or cannot be parsed.
   */
  def loadUserConfig(path: Path): Config =
    val filePath = resolveConfigFile(path)
    if Files.exists(filePath) then
      try
        ConfigFactory.parseFile(filePath.toFile)
      catch
        case e: Exception =>
          logger.debug(s"Failed to parse user config [path={}, error={}]", filePath, e.getMessage)
          logger.warn(s"Failed to parse user config")
          ConfigFactory.empty()
    else
      ConfigFactory.empty()

  /**
   * Load merged config: user config overrides the given defaults.
   */
  def loadMergedConfig(path: Path, config: Config): Config =
    // withFallback lets user keys win; resolving after the merge lets substitutions in either
    // config refer to keys of the other.
    loadUserConfig(path).withFallback(config).resolve()

  /**
   * Load default config only (no user overrides).
   */
  def loadDefaultConfig(): Config =
    ConfigFactory.load()

  /**
   * Save user config overrides to hefty.conf in the given directory.
   * Merges with existing user config; null values are skipped.
   */
  def saveUserConfig(path: Path, map: Map[String, Any]): Unit =
    try
      Files.createDirectories(path)

      // Keeps overrides for keys absent from map. An unparsable file yields empty here, so the
      // write below replaces it with only the new keys.
      val current = loadUserConfig(path)

      // Keys are path expressions, so "a.b" writes a nested object. A value fromAnyRef rejects
      // throws, and then nothing is written.
      val updated = map.foldLeft(current) { case (config, (key, value)) =>
        if value != null then
          config.withValue(key, ConfigValueFactory.fromAnyRef(value))
        else
          config
      }

      // Comments in the existing file are not rendered, so each save drops them.
      Files.writeString(resolveConfigFile(path), updated.root().render(renderOpts))
      logger.debug(s"User config saved to {}", resolveConfigFile(path))
    catch
      case e: Exception =>
        logger.error(s"Failed to save user config: {}", e.getMessage, e)

  /**
   * Remove specific keys from user config file.
   */
  def removeUserConfigKeys(path: Path, keysToRemove: Set[String]): Unit =
    try
      val filePath = resolveConfigFile(path)
      if Files.exists(filePath) then
        // On a parse failure the catch below leaves the file untouched.
        val current = ConfigFactory.parseFile(filePath.toFile)

        val updated = keysToRemove.foldLeft(current) { (config, key) =>
          if config.hasPath(key) then
            config.withoutPath(key)
          else
            config
        }

        // Rewrite file without removed keys
        Files.writeString(filePath, updated.root().render(renderOpts))
    catch
      case e: Exception =>
        logger.error(s"Failed to remove keys from user config: {}", e.getMessage)

  /**
   * Check if Hefty has been configured (user config file exists and has hefty.cognition.configured-at).
   */
  def isConfigured(path: Path): Boolean =
    try
      val filePath = resolveConfigFile(path)
      // Parses only when the file exists; a parse error yields false.
      Files.exists(filePath) &&
      ConfigFactory.parseFile(filePath.toFile).hasPath("hefty.cognition.configured-at")
    catch
      case _: Throwable => false
