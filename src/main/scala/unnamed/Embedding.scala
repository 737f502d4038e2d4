package unnamed

/** An embedding vector as the knowledge stores keep it (float32, encoded by FtsIndex.floatsToBytes). */
type Embedding = Vector[Float]
