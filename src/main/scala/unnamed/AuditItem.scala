package unnamed

/** Value object representing an audit item */
case class AuditItem(
    id: String,
    name: String,
    knowledgeType: String,
    category: String,
    reason: String
)
