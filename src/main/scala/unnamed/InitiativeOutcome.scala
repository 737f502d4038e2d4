package unnamed

/**
 * artifacts is private, yet it still counts in equals, hashCode and copy.
 */
case class InitiativeOutcome(
    status: OutcomeStatus,
    summary: String,
    achievements: List[String],
    issues: List[String],
    private val artifacts: List[InitiativeArtifact]
)
