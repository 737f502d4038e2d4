package unnamed

/**
 * For entity proposals, guidance carries comma-separated aliases split on save.
 */
case class ConsolidationProposal(
  name: String,
  description: String,
  category: String,
  guidance: String,
  knowledgeType: Option[String]
)
