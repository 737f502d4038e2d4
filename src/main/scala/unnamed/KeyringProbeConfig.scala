/*
 * Decides from config whether the keyring probe runs at startup. A missing path yields false. A
 * read that throws, such as on a null or non-boolean value, is caught by `Try` and also yields
 * false.
 */
package unnamed

import com.typesafe.config.Config
import scala.util.Try

object KeyringProbeConfig:
  val ProbeAtStartupPath = "hefty.secrets.keyring.probe-at-startup"

  def isProbeAtStartupEnabled(config: Config): Boolean =
    Try(readProbeAtStartup(config)) getOrElse defaultProbeAtStartup

  private def readProbeAtStartup(config: Config): Boolean =
    if config.hasPathOrNull(ProbeAtStartupPath) then
      config.getBoolean(ProbeAtStartupPath)
    else
      false

  private def defaultProbeAtStartup: Boolean = false
