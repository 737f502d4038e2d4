/*
 * Wraps one session identifier for JSON, with circe codecs whose default configuration keeps the
 * key sessionId.
 */
package unnamed

import io.circe.*
import io.circe.derivation.*

case class RevokeRequest(`sessionId`: String)

object RevokeRequest:
  given Encoder[RevokeRequest] =
    ConfiguredEncoder.derived[RevokeRequest](using Configuration.default)
  given Decoder[RevokeRequest] =
    ConfiguredDecoder.derived[RevokeRequest](using Configuration.default)
