package unnamed

/** The vector index of knowledge items, as the services name it; its operations are ImportGateway's. */
type KnowledgeIndexer = ImportGateway
