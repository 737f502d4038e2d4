package unnamed

import io.circe.*
import io.circe.derivation.*

/**
 * Not RevokeRequest's companion, so callers must import RevokeRequestCompanion.given explicitly.
 */
object RevokeRequestCompanion:
  given Encoder[RevokeRequest] =
    ConfiguredEncoder.derived[RevokeRequest](using Configuration.default)
  given Decoder[RevokeRequest] =
    ConfiguredDecoder.derived[RevokeRequest](using Configuration.default)
