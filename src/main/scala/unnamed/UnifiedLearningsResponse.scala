package unnamed

/**
 * Bundles the three extracted kinds returned together; any list may be empty.
 */
final case class UnifiedLearningsResponse(
  skills: List[ExtractedSkillResponse],
  antipatterns: List[ExtractedAntipatternResponse],
  entities: List[ExtractedEntityResponse]
)
