/*
 * JSON request with a public key, signature, challenge and optional display name, using circe
 * codecs derived from the fields.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

final case class AuthenticateRequest(
  publicKey: String,
  signature: String,
  challenge: String,
  displayName: Option[String],
)

object AuthenticateRequest:
  given Encoder[AuthenticateRequest] = ConfiguredEncoder.derived
  given Decoder[AuthenticateRequest] = ConfiguredDecoder.derived
