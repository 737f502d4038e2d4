package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import SecretEntry.given
import io.circe.KeyDecoder.decodeKeyString
import io.circe.KeyEncoder.encodeKeyString

object UserSecretsCodecs:
  val empty: UserSecrets = create(Map.empty)

  def create(secrets: Map[String, SecretEntry]): UserSecrets = UserSecrets(secrets)

  /**
   * Deriving the map field relies on the SecretEntry givens and string key codecs imported above.
   */
  given Encoder[UserSecrets] = ConfiguredEncoder.derived
  given Decoder[UserSecrets] = ConfiguredDecoder.derived
