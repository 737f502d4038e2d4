package unnamed

/** Localized data for a platform instrument. */
final case class PlatformInstrumentLocalization(
    /** Localized name, if any. */
    name: Option[String],
    /** Localized description, if any. */
    description: Option[String],
    /** Localized keywords, if any. */
    keywords: Option[List[String]],
)
