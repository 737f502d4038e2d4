package unnamed

case class RefineItem(
    id: String,
    name: String,
    knowledgeType: String,
    category: String,
    checklistResults: List[ChecklistResult],
    suggestedFixes: List[SuggestedFix],
    overallScore: Float
)
