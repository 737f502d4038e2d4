package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

        // Both codecs use Configuration.default, which leaves field names unchanged as JSON keys;
        // keep the two configurations the same.
        object CustomRoleConfig:
          /** JSON encoder for [[CustomRoleConfig]], derived with the default circe configuration. */
          given Encoder[CustomRoleConfig] = ConfiguredEncoder.derived[CustomRoleConfig](using Configuration.default)

          /** JSON decoder for [[CustomRoleConfig]]. */
          given Decoder[CustomRoleConfig] = ConfiguredDecoder.derived[CustomRoleConfig](using Configuration.default)
        end CustomRoleConfig
