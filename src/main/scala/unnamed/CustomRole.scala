/*
 * Pairs a role's id, name and description with its config, and derives circe JSON codecs from its
 * fields.
 */
package unnamed

import io.circe.{Decoder, Encoder}

case class CustomRole(id: String, name: String, description: String, config: CustomRoleConfig)

object CustomRole:
  given Encoder[CustomRole] = Encoder.AsObject.derived[CustomRole]
  given Decoder[CustomRole] = Decoder.derived[CustomRole]
