/*
 * Holds enrichment results (matched skills and antipatterns, referenced entity names and
 * references, an optional language and detected entities) and maps them to and from JSON. Encoding
 * is derived, while decoding reads each key with its own default, so objects lacking keys still
 * decode.
 */
package unnamed

case class Enrichment(
  matchedSkills: List[SkillMatch],
  matchedAntipatterns: List[AntipatternMatch],
  referencedEntities: List[String],
  entityReferences: List[EntityReference],
  detectedLanguage: Option[String] = None,
  detectedEntities: List[DetectedEntity] = List.empty,
)

/** JSON codec for Enrichment using derived encoder and field-by-field decoder. */
object Enrichment {
  import SkillMatch.given
  import AntipatternMatch.given
  import EntityReference.given

  val empty: Enrichment = Enrichment(List.empty, List.empty, List.empty, List.empty, None, List.empty)

  /**
   * With default configuration a None language is written as null, which the decoder reads back as
   * None.
   */
  given io.circe.Encoder[Enrichment] =
    io.circe.derivation.ConfiguredEncoder.derived[Enrichment](using io.circe.derivation.Configuration.default)

  /** Missing fields fall back to empty lists or None. */
  given io.circe.Decoder[Enrichment] = io.circe.Decoder.instance { cursor =>
    import io.circe.Decoder
    for
      // A missing or null key takes the default; a present value of the wrong shape fails, ending
      // the whole decode.
      matchedSkills <- cursor.getOrElse[List[SkillMatch]]("matchedSkills")(List.empty)
      antipatternMatches <- cursor.getOrElse[List[AntipatternMatch]]("matchedAntipatterns")(List.empty)
      referencedEntities <- cursor.getOrElse[List[String]]("referencedEntities")(List.empty)
      entityReferences <- cursor.getOrElse[List[EntityReference]]("entityReferences")(List.empty)
      detectedLanguage <- cursor.getOrElse[Option[String]]("detectedLanguage")(None)
      detectedEntities <- cursor.getOrElse[List[DetectedEntity]]("detectedEntities")(List.empty)
    yield Enrichment(
      matchedSkills, antipatternMatches, referencedEntities,
      entityReferences, detectedLanguage, detectedEntities
    )
  }
}
