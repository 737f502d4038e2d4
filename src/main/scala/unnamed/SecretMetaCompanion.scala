package unnamed

import io.circe.{ Decoder, Encoder }
import io.circe.derivation.{ ConfiguredDecoder, ConfiguredEncoder }

object SecretMetaCompanion:
  /**
   * Field naming and discriminators follow whichever circe Configuration given is in scope here.
   */
  given Encoder[SecretMeta] = ConfiguredEncoder.derived
  given Decoder[SecretMeta] = ConfiguredDecoder.derived
