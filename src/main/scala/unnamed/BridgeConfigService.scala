/*
 * Reads and writes each bridge's settings under `hefty.bridges.<type>` through UserConfigStore,
 * turning that section into a flat string map and back. Loading layers the user file over the
 * default config and returns an empty map on any exception. Saving prefixes each key and stamps
 * `configured-at`. loadCredentials builds OAuth tokens from the `email` section, and maskSensitive
 * hides secret values for display.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Path
import java.time.Instant

/** Shared config persistence for bridge modules using HOCON.
  *
  * Each bridge stores its configuration in a `bridges.<type>` section in the `.conf` file alongside other hefty
  * options.
  *
  * HOCON structure:
  * {{{
  * hefty {
  *   bridges {
  *     email {
  *       password = "xxxx xxxx xxxx xxxx"
  *       oauth-access-token = "..."
  *       oauth-refresh-token = "..."
  *       oauth-token-expiry = "0"
  *       oauth-email = "user@mail.example"
  *       configured-at = "<ISO-8601 instant>"
  *     }
  *   }
  * }
  * }}}
  */
object BridgeConfigService extends LazyLogging:

  def loadBridgeConfig(configPath: Path, bridgeType: String): Map[String, String] =
    import scala.jdk.CollectionConverters.*
    try
      val cfg = UserConfigStore.loadMergedConfig(configPath, UserConfigStore.loadDefaultConfig())
      val bridgePath = s"hefty.bridges.$bridgeType"
      if cfg.hasPath(bridgePath) then
        val sub = cfg.getConfig(bridgePath)
        // entrySet lists leaf paths, so a nested setting comes back under a dotted key such as
        // `a.b`. A list value makes getString throw, which ends in the catch and an empty map.
        sub
          .entrySet()
          .asScala
          .map(e => e.getKey -> sub.getString(e.getKey))
          .toMap
      else Map.empty
    catch
      case error: Exception =>
        logger.warn(s"Failed to load bridge config for $bridgeType: ${error.getMessage}")
        Map.empty

  def saveBridgeConfig(configPath: Path, bridgeType: String, entries: Map[String, String]): Unit =
    val updates = entries.map { case (key, value) =>
      s"hefty.bridges.$bridgeType.$key" -> value
    } + (s"hefty.bridges.$bridgeType.configured-at" -> Instant.now().toString)
    UserConfigStore.saveUserConfig(configPath, updates)
    logger.debug(s"Bridge config saved for $bridgeType")

  def loadCredentials(configPath: Path): Option[GoogleOAuthTokens] =
    val config = loadBridgeConfig(configPath, "email")
    config
      .get("oauth-access-token")
      .filter(_.nonEmpty)
      .map: accessToken =>
        GoogleOAuthTokens(
          accessToken = accessToken,
          refreshToken = config.getOrElse("oauth-refresh-token", ""),
          expiresAtEpochSec = config.get("oauth-token-expiry").flatMap(_.toLongOption).getOrElse(0L),
          email = config.getOrElse("oauth-email", ""),
        )

  private val SensitiveKeys = Set("password", "oauth-access-token", "oauth-refresh-token")

  def maskSensitive(config: Map[String, String]): Map[String, String] =
    config.map { case (key, value) =>
      // Keys must match exactly, and values under all other keys pass through unchanged.
      if SensitiveKeys.contains(key) then key -> "********"
      else key -> value
    }
