/*
 * Holds a username and password pair and derives circe JSON codecs for it through configured
 * derivation.
 */
package unnamed

import io.circe.{Decoder, Encoder}

case class PasswordLoginRequest(username: String, password: String)

object PasswordLoginRequest:
  given Encoder[PasswordLoginRequest] = io.circe.derivation.ConfiguredEncoder.derived
  given Decoder[PasswordLoginRequest] = io.circe.derivation.ConfiguredDecoder.derived
