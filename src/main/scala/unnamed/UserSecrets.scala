/*
 * Holds a user's secrets as a map from string keys to SecretEntry values, with circe JSON codecs
 * that reuse SecretEntry's imported givens.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import SecretEntry.given
import io.circe.KeyDecoder.decodeKeyString
import io.circe.KeyEncoder.encodeKeyString

final case class UserSecrets(secrets: Map[String, SecretEntry])

object UserSecrets:
  val empty: UserSecrets = create(Map.empty)

  def create(secrets: Map[String, SecretEntry]): UserSecrets = UserSecrets(secrets)

  /**
   * With the default configuration, the JSON object keeps the field name "secrets" and map keys
   * are written as plain strings.
   */
  given Encoder[UserSecrets] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)
  given Decoder[UserSecrets] = ConfiguredDecoder.derived(using io.circe.derivation.Configuration.default)
