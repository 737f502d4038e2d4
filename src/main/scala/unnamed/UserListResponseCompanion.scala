package unnamed

import io.circe.{ Decoder, Encoder }
import io.circe.derivation.{ ConfiguredDecoder, ConfiguredEncoder }

object UserListResponseCompanion:
  /**
   * Uses the circe Configuration given in scope, like the other companions.
   */
  given Encoder[UserListResponse] = ConfiguredEncoder.derived
  given Decoder[UserListResponse] = ConfiguredDecoder.derived
