/*
 * Holds a secret's key, value and optional description, decodable by circe.
 */
package unnamed

import io.circe.Decoder

case class SetSecretParams(key: String, value: String, description: Option[String] = None)

object SetSecretParams {
  given Decoder[SetSecretParams] = Decoder.derived
}
