package unnamed

/**
 * Represents a skill that has an associated relevance score and effectiveness boost
 *
 * @param skill the skill in question
 * @param relevanceScore the skill's relevance score
 * @param effectivenessBoost the skill's effectiveness boost
 */
case class ScoredSkill(
  skill: Skill,
  relevanceScore: Float,
  private val effectivenessBoost: Float
) { }
