package unnamed

/** Base trait providing shared helpers
  * for database access, embedding serialization, and FTS query building.
  */
trait DatabaseAccess:
  protected def pool: ConnectionPool

  /**
   * Implementations supply the pool. Each helper here delegates directly to the pool or to
   * FtsIndex.
   */
  protected def withConnection[T](f: java.sql.Connection => T): T =
    pool.withConnection(f)

  protected def encodeEmbedding(v: Vector[Double]): Array[Byte] =
    FtsIndex.encodeEmbedding(v)

  protected def decodeEmbedding(bs: Array[Byte]): Vector[Double] =
    FtsIndex.decodeEmbedding(bs)

  protected def toFtsQuery(s: String): String =
    FtsIndex.toFtsQuery(s)
