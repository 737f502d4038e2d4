package unnamed

/**
 * Only detectedLanguage is optional; every other result is a list, possibly empty.
 */
case class Enrichment(
  matchedSkills: List[SkillMatch],
  matchedAntipatterns: List[AntipatternMatch],
  referencedEntities: List[String],
  entityReferences: List[EntityReference],
  detectedLanguage: Option[String] = None,
  detectedEntities: List[DetectedEntity] = List.empty,
)
