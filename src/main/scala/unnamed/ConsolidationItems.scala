package unnamed

/**
 * Guidance is the only optional field, and knowledgeType is a plain String here.
 */
object ConsolidationItems:

  /**
   * An item considered for consolidation: its id, name, knowledge type, category, description and
   * optional guidance.
   */
  case class ConsolidationItem(id: String, name: String, knowledgeType: String, category: String, description: String, guidance: Option[String])
