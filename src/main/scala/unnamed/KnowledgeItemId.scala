package unnamed

/** Id of a stored knowledge item (skill, antipattern, entity or entity document). */
type KnowledgeItemId = String
