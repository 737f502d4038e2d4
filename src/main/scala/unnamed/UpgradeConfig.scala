/*
 * Holds four upgrade switches, with a default that allows major, minor and patch upgrades and
 * blocks beta upgrades. It also provides a derived circe encoder and a hand-written decoder.
 * Encoding followed by decoding returns the same value. JSON written without betaEnabled still
 * decodes, so older input stays readable.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder
import io.circe.HCursor
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEncoder

case class UpgradeConfig(
  majorEnabled: Boolean,
  minorEnabled: Boolean,
  patchEnabled: Boolean,
  betaEnabled: Boolean
)

object UpgradeConfig {
  private val default: UpgradeConfig = create(true, true, true, false)
  
  private def create(majorEnabled: Boolean, minorEnabled: Boolean, patchEnabled: Boolean, betaEnabled: Boolean): UpgradeConfig =
    new UpgradeConfig(majorEnabled, minorEnabled, patchEnabled, betaEnabled)
  
  def getDefault(): UpgradeConfig = default
  
  /**
   * With Configuration.default, the field names are written exactly as declared, which matches the
   * keys the decoder reads.
   */
  given Encoder[UpgradeConfig] = ConfiguredEncoder.derived(using Configuration.default)
  
  // betaEnabled may be absent from the JSON and then defaults to false.
  given Decoder[UpgradeConfig] = Decoder.instance { (cursor: HCursor) =>
    // The for-comprehension stops at the first required field that is missing or not a Boolean,
    // and returns that field's DecodingFailure.
    for {
      majorEnabled <- cursor.get[Boolean]("majorEnabled")
      minorEnabled <- cursor.get[Boolean]("minorEnabled")
      patchEnabled <- cursor.get[Boolean]("patchEnabled")
      betaEnabled <- cursor.getOrElse[Boolean]("betaEnabled")(defaultBetaEnabled)
    } yield {
      create(majorEnabled, minorEnabled, patchEnabled, betaEnabled)
    }
  }
  
  private def defaultBetaEnabled: Boolean = false
}
