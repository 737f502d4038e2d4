/*
 * Holds one stored secret (a key, a value, an optional description and two Long timestamps) with
 * circe JSON codecs.
 */
package unnamed

import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.derivation.Configuration
import io.circe.{Decoder, Encoder}

case class SecretEntry(
  `key`: String,
  `value`: String,
  `description`: Option[String],
  `createdAt`: Long,
  `updatedAt`: Long
)

/** Codecs for SecretEntry. */
object SecretEntry:

  /**
   * A None description is written as a JSON null, not left out.
   */
  given Encoder[SecretEntry] = ConfiguredEncoder.derived[SecretEntry](using Configuration.default)
  given Decoder[SecretEntry] = ConfiguredDecoder.derived[SecretEntry](using Configuration.default)
