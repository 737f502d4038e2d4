/*
 * Decodes a JSON object into a parameter record with a name, description, required flag, optional
 * default and a map of localizations keyed by string. The decoder first fills in a missing
 * localizations field and then reads the five fields in order.
 */
package unnamed

import io.circe.*

final case class PlatformInstrumentParameter(
    name: String,
    description: String,
    required: Boolean,
    defaultValue: Option[String],
    localizations: Map[String, PlatformParameterLocalization]
)

object PlatformInstrumentParameter {

  given Decoder[PlatformInstrumentParameter] =
    Decoder.instance { cursor =>
      // An object without "localizations" is decoded as if it held an empty one.
      val modifiedCursor =
        (cursor.value.asObject match {
          case Some(obj) if !obj.contains("localizations") =>
            Json.fromJsonObject(obj.add("localizations", Json.obj()))
          // Non-objects and objects that already hold the field pass through unchanged, so a
          // non-object fails at the first field read.
          case _ => cursor.value
        }).hcursor
      for {
        name <- modifiedCursor.downField("name").as[String]
        description <- modifiedCursor.downField("description").as[String]
        required <- modifiedCursor.downField("required").as[Boolean]
        // A missing or null defaultValue decodes to None rather than failing.
        defaultValue <- modifiedCursor
          .downField("defaultValue")
          .as[Option[String]]
        localizations <- modifiedCursor
          .downField("localizations")
          .as[Map[String, PlatformParameterLocalization]]
      } yield PlatformInstrumentParameter(
        name,
        description,
        required,
        defaultValue,
        localizations
      )
    }
}
