/*
 * Builds the circe decoder that turns a JSON object describing a service endpoint into a
 * PlatformServiceInstrument, patching in an empty localizations object when that field is absent
 * before reading each field in turn.
 */
package unnamed

import io.circe.{Decoder, Json}

case class PlatformServiceInstrument(name: String,
                                     description: String,
                                     method: String,
                                     path: String,
                                     parameters: List[PlatformInstrumentParameter],
                                     private val responseNotes: Option[String],
                                     localizations: Map[String, PlatformInstrumentLocalization])

object PlatformServiceInstrument {
  given Decoder[PlatformServiceInstrument] = Decoder.instance(cursor => {
    // A missing "localizations" field is treated as an empty object
    val json: Json = cursor.value.asObject match {
      case Some(obj) if !obj.contains("localizations") => Json.fromJsonObject(obj.add("localizations", Json.obj()))
      // Non-objects, and objects that already carry the field, pass through unchanged, so a
      // non-object then fails at the name field.
      case _=> cursor.value
    }
    val cursor2 = json.hcursor
    // Fields decode in order, and the first field that fails decides the error returned.
    for {
      name <- cursor2.downField("name").as[String]
      description <- cursor2.downField("description").as[String]
      method <- cursor2.downField("method").as[String]
      path <- cursor2.downField("path").as[String]
      parameters <- cursor2.downField("parameters").as[List[PlatformInstrumentParameter]]
      // A missing or null responseNotes yields None rather than an error.
      responseNotes <- cursor2.downField("responseNotes").as[Option[String]]
      localizations <- cursor2.downField("localizations").as[Map[String, PlatformInstrumentLocalization]]
    } yield PlatformServiceInstrument(name, description, method, path, parameters, responseNotes, localizations)
  })
}
