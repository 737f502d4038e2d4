/*
 * Reads typed values from a Typesafe Config and turns any lookup failure, such as a missing key or
 * a wrong type, into None. The OrElse variants build on the Option readers and evaluate their
 * by-name default only when the value is absent.
 */
package unnamed

import com.typesafe.config.Config

import scala.util.Try

object ConfigReader:

  def getStringOption(config: Config, key: String): Option[String] =
    // A string that is present but empty is treated as missing, so getStringOrElse returns the
    // default in that case too.
    Try(config.getString(key)).toOption.filter(_.nonEmpty)

  def getStringOrElse(config: Config, key: String, default: => String): String =
    getStringOption(config, key).getOrElse(default)

  def getIntOption(config: Config, key: String): Option[Int] =
    Try(config.getInt(key)).toOption

  def getIntOrElse(config: Config, key: String, default: => Int): Int =
    getIntOption(config, key).getOrElse(default)

  def getLongOption(config: Config, key: String): Option[Long] =
    Try(config.getLong(key)).toOption

  def getBooleanOption(config: Config, key: String): Option[Boolean] =
    Try(config.getBoolean(key)).toOption

  def getBooleanOrElse(config: Config, key: String, default: => Boolean): Boolean =
    getBooleanOption(config, key).getOrElse(default)

  def getDoubleOption(config: Config, key: String): Option[Double] =
    Try(config.getDouble(key)).toOption

  def getConfigOption(config: Config, key: String): Option[Config] =
    Try(config.getConfig(key)).toOption
