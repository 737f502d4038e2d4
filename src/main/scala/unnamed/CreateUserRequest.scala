/*
 * Holds the data for creating a user and derives circe JSON codecs from its fields, whose names
 * become object keys.
 */
package unnamed

import io.circe.{Decoder, Encoder}

case class CreateUserRequest(
                              username: String,
                              displayName: Option[String],
                              password: String,
                              roles: Set[Role],
                              priority: Option[Int] = None
                            )

object CreateUserRequest:
  given Encoder[CreateUserRequest] = Encoder.AsObject.derived[CreateUserRequest]
  /**
   * Missing displayName or priority keys decode as None.
   */
  given Decoder[CreateUserRequest] = Decoder.derived[CreateUserRequest]
