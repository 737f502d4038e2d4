package unnamed

/**
 * Candidate skills, antipatterns and entities, with optional LLM usage.
 */
case class AnalyzedLearnings(
  skills: List[CandidateSkill],
  antipatterns: List[CandidateAntipattern],
  entities: List[CandidateEntity],
  llmUsage: Option[UsageStats]
)

object AnalyzedLearnings {
  /**
   * One shared value with no candidates and no LLM usage recorded.
   */
  val empty: AnalyzedLearnings = AnalyzedLearnings(Nil, Nil, Nil, None)
}
