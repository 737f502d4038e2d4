package unnamed

/** The knowledge base as its users name it: the stores KnowledgeSchema opens over one pool. */
type KnowledgeStore = KnowledgeSchema
