/*
 * Holds fixed build metadata as private constants exposed through getters. toString joins all four
 * values into one comma-separated line, computed once because it is a val.
 */
package unnamed

/** Build metadata (name, version, scalaVersion, sbtVersion). */
case object BuildInfo:
  private val name = "hefty"
  private val version = "0.36.1-beta.3"
  private val scalaVersion = "3.3.4"
  private val sbtVersion = "1.10.6"

  def getName: String = name

  def getVersion: String = version

  def getScalaVersion: String = scalaVersion

  def getSbtVersion: String = sbtVersion

  override val toString: String =
    "name: %s, version: %s, scalaVersion: %s, sbtVersion: %s".format(
      name,
      version,
      scalaVersion,
      sbtVersion
    )
end BuildInfo
