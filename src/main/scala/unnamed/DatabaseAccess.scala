package unnamed

/** Base trait providing shared helpers
  * for database access, embedding serialization, and FTS query building.
  */
trait DatabaseAccess:
  protected def pool: DatabasePool

  /**
   * Implementations supply the pool. Each helper here delegates directly to the pool or to
   * FtsIndex.
   */
  protected def withConnection[T](f: java.sql.Connection => T): T =
    pool.withConnection(f)

  protected def encodeEmbedding(v: Vector[Float]): Array[Byte] =
    FtsIndex.floatsToBytes(v)

  protected def decodeEmbedding(bs: Array[Byte]): Vector[Float] =
    FtsIndex.bytesToFloats(bs)

  protected def toFtsQuery(s: String): String =
    FtsIndex.buildSearchQuery(s)
