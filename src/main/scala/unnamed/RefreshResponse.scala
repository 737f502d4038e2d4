/*
 * Pairs a session token with an expiresIn number and derives circe JSON codecs using the default
 * configuration, which keeps the field names unchanged.
 */
package unnamed

import io.circe.*
import io.circe.derivation.*

case class RefreshResponse(sessionToken: String, expiresIn: Long)

object RefreshResponse:
  given Encoder[RefreshResponse] =
    ConfiguredEncoder.derived[RefreshResponse](using Configuration.default)
  given Decoder[RefreshResponse] =
    ConfiguredDecoder.derived[RefreshResponse](using Configuration.default)
