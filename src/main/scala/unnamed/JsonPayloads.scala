package unnamed

import io.circe.Json

/**
 * Compile-time configuration for JSON payload inclusion.
 */
object JsonPayloads:
  // Compile-time feature flag - change this to enable/disable payload tracking
  inline def isEnabled: Boolean = false

  /**
   * Holds null until assigned; reading before assignment returns null.
   */
  var PayloadParser: DiscordApi.JsonFields = _

  inline def emptyList: List[String] = List.empty

  // Reads user.id from the payload
  def extractUserId(json: Json): Option[String] =
    // Missing user, missing id or non-string id all yield None, never an error.
    json.hcursor.downField("user").downField("id").as[String].toOption

  // Reads user.username from the payload
  def extractUsername(json: Json): Option[String] =
    json.hcursor.downField("user").downField("username").as[String].toOption

  inline def emptyCollection[T]: List[T] = List.empty
