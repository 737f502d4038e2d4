package unnamed

object ReflectionResultCompanion {
  /**
   * Unlike the constructor, every field must be passed here; no defaults apply.
   */
  def create(nextPlan: Option[ActionPlan], finalResponse: Option[String], parseIndecision: Boolean, truncated: Boolean, finishReason: Option[String]): ReflectionResult = ReflectionResult(nextPlan, finalResponse, parseIndecision, truncated, finishReason)
}
