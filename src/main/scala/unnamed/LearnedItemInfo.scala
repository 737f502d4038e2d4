package unnamed

/** Information about an item that has been learned into the knowledge base. */
case class LearnedItemInfo(
    name: String,
    description: String,
    knowledgeType: String
)
