package unnamed

import io.circe.*

/** Localized data for a platform instrument. */
final case class PlatformInstrumentLocalization(
    /** Localized name, if any. */
    name: Option[String],
    /** Localized description, if any. */
    description: Option[String],
    /** Localized keywords, if any. */
    keywords: Option[List[String]],
)

object PlatformInstrumentLocalization {

  given Decoder[PlatformInstrumentLocalization] =
    // Every field is optional: a missing or null field becomes None instead of failing.
    Decoder.instance { cursor =>
      for {
        name <- cursor.downField("name").as[Option[String]]
        description <- cursor.downField("description").as[Option[String]]
        keywords <- cursor.downField("keywords").as[Option[List[String]]]
      } yield PlatformInstrumentLocalization(name, description, keywords)
    }
}
