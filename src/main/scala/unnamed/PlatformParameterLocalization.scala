/*
 * Decodes a JSON object into a localization; a missing or null "description" yields None instead
 * of a decoding failure.
 */
package unnamed

import io.circe.*

final case class PlatformParameterLocalization(
    description: Option[String]
)

object PlatformParameterLocalization {
  given Decoder[PlatformParameterLocalization] =
    Decoder.instance { cursor =>
      for {
        description <- cursor.downField("description").as[Option[String]]
      } yield PlatformParameterLocalization(
        description = description
      )
    }
}
