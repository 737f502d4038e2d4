/*
 * Immutable metadata for one stored secret, with circe JSON codecs derived from its fields.
 */
package unnamed

import io.circe.{ Decoder, Encoder }
import io.circe.derivation.{ ConfiguredDecoder, ConfiguredEncoder }

final case class SecretMeta(key: String, description: Option[String], createdAt: Long, updatedAt: Long)

object SecretMeta:
  /**
   * The default configuration keeps the Scala field names as JSON keys.
   */
  given Encoder[SecretMeta] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)
  given Decoder[SecretMeta] = ConfiguredDecoder.derived(using io.circe.derivation.Configuration.default)
