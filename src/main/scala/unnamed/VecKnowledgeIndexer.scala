/*
 * Keeps a cosine-similarity vector index in SQLite through the vec0 extension, with a plain
 * knowledge_vectors table mapping each string knowledge id to an integer id that serves as the
 * rowid of its embedding in the vec_knowledge virtual table. The constructor builds or rebuilds
 * both tables, seeds the vector counter and only then marks the indexer ready. enqueue, discard,
 * query and search check readiness and vector size first, then run blocking JDBC work on the given
 * ExecutionContext. Database failures are logged and turned into no-ops, empty lists or zero
 * rather than failed futures.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.util.Try

class VecKnowledgeIndexer(
  pool: DatabasePool,
  dimension: Int,
  vecExtensionPath: String
)(using ec: ExecutionContext)
    extends LazyLogging with ImportGateway:
  /**
   * Pulls the dimension out of the stored CREATE statement, e.g. "embedding float[384]
   * distance_metric=cosine" yields 384.
   */
  private val EmbeddingDimPattern = raw"float\[(\d+)\]".r

  /**
   * Set true only at the end of a successful constructor run; volatile so pool threads see the
   * value it was given during construction.
   */
  @volatile private var _ready = false

  /**
   * Seeded from the mapping table's row count at startup and raised after each committed index;
   * query and search return empty while it is zero.
   */
  @volatile private var _vectorCount = 0

  // Any exception here leaves _ready false, so the gated operations short-circuit for the object's
  // lifetime.
  try
    pool.withConnection[Unit]: conn =>
      loadExtension(conn)

      val stmt = conn.createStatement()
      stmt.execute(
        """
          CREATE TABLE IF NOT EXISTS knowledge_vectors (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            knowledge_id TEXT NOT NULL UNIQUE,
            knowledge_type TEXT NOT NULL
          )
        """
      )
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_kv_kid ON knowledge_vectors(knowledge_id)")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_kv_type ON knowledge_vectors(knowledge_type)")

      val vecTableDDL =
        s"""
          CREATE VIRTUAL TABLE IF NOT EXISTS vec_knowledge USING vec0(
            embedding float[$dimension] distance_metric=cosine
          )
        """
      // Rebuild the vector table when its stored dimension differs from the configured one.
      readTableDimension(stmt).foreach: existingDim =>
        // Mapping rows are cleared with the dropped table because their ids would otherwise point
        // at embeddings that no longer exist; e.g. stored 768 with configured 384 empties both.
        if existingDim != dimension then
          logger.info(
            s"vec_knowledge dimension changed (existing=$existingDim, configured=$dimension) — dropping and rebuilding vector index"
          )
          stmt.execute("DROP TABLE IF EXISTS vec_knowledge")
          stmt.execute("DELETE FROM knowledge_vectors")

      try stmt.execute(vecTableDDL)
      catch
        // A vec0 table whose stored definition the loaded extension cannot open fails with this
        // message even under IF NOT EXISTS, so it is dropped and recreated.
        case e: java.sql.SQLException if e.getMessage != null && e.getMessage.contains("error during initialization") =>
          logger.warn("Incompatible vec_knowledge table from previous version — dropping and recreating")
          stmt.execute("DROP TABLE IF EXISTS vec_knowledge")
          stmt.execute("DELETE FROM knowledge_vectors")
          // Without IF NOT EXISTS the create raises an error if the drop did not take effect,
          // instead of silently keeping the old table.
          stmt.execute(vecTableDDL.replace("IF NOT EXISTS ", ""))
      end try

      // The mapping table count seeds _vectorCount.
      val rs = stmt.executeQuery("SELECT COUNT(*) FROM knowledge_vectors")
      _vectorCount = if rs.next() then rs.getInt(1) else 0
      rs.close()
      stmt.close()
      _ready = true
      logger.debug(s"VecKnowledgeIndexer initialized — dimension=$dimension, vectors=${_vectorCount}")
  catch
    case e: Exception =>
      logger.error(s"Failed to initialize VecKnowledgeIndexer: ${e.getMessage}")
      _ready = false

  private def loadExtension(conn: java.sql.Connection): Unit =
    try
      val check = conn.createStatement()
      val rs    = check.executeQuery("SELECT name FROM pragma_module_list WHERE name = 'vec0'")
      val loaded = rs.next()
      rs.close()
      check.close()
      if !loaded then
        val stmt = conn.prepareStatement("SELECT load_extension(?)")
        stmt.setString(1, vecExtensionPath)
        stmt.execute()
        stmt.close()
    catch
      case e: java.sql.SQLException =>
        logger.warn(
          s"Failed to load sqlite extension '$vecExtensionPath': ${e.getMessage} — ${NativeLibArchDetector.diagnoseLoadFailure(vecExtensionPath, NativeLibArchDetector.osName, NativeLibArchDetector.osArch)}"
        )

  /**
   * Returns None when the table does not exist, its stored SQL is null, no float[N] appears, or
   * the query fails; the caller's statement is left open for reuse.
   */
  private def readTableDimension(stmt: java.sql.Statement): Option[Int] =
    try
      val rs = stmt.executeQuery(
        "SELECT sql FROM sqlite_master WHERE type = 'table' AND name = 'vec_knowledge'"
      )
      val sql = if rs.next() then Option(rs.getString("sql")) else None
      rs.close()
      sql.flatMap: ddl =>
        EmbeddingDimPattern.findFirstMatchIn(ddl).map(_.group(1).toInt)
    catch case _: java.sql.SQLException => None

  /**
   * Wraps the pool so vec0 is available before fn runs; countSafely skips this because it reads
   * only the plain table.
   */
  private def withConnection[T](fn: java.sql.Connection => T): T =
    pool.withConnection: conn =>
      loadExtension(conn)
      fn(conn)

  final override def enqueue(
    knowledgeId: String,
    knowledgeType: KnowledgeType,
    vector: Vector[Float]
  ): Future[Unit] =
    // Calls that are not ready, or carry an empty or wrong-sized vector, resolve successfully
    // without writing; only a nonempty wrong size is logged, e.g. dimension 384 and 512 floats.
    if !_ready || vector.isEmpty || vector.size != dimension then
      if !vector.isEmpty && vector.size != dimension then
        logger.warn(s"Skipping vector with wrong dimension: expected=$dimension, got=${vector.size}")
      return Future.successful(())
    // Errors are absorbed into the returned Try, so the future completes normally; the trivial map
    // needs no extra thread, hence parasitic.
    Future(blocking(indexVectorSafely(knowledgeId, knowledgeType, vector))).map(_ => ())(using ExecutionContext.parasitic)

  final override def discard(knowledgeId: String): Future[Unit] =
    if !_ready then return Future.successful(())
    Future(blocking(removeVectorSafely(knowledgeId))).map(_ => ())(using ExecutionContext.parasitic)

  final override def query(
    vector: Vector[Float],
    knowledgeType: Option[KnowledgeType],
    candidateLimit: Int
  ): Future[List[VectorSearchResult]] =
    // A non-positive candidateLimit also yields an empty result without touching the database.
    if !_ready || _vectorCount == 0 || vector.isEmpty || vector.size != dimension || candidateLimit <= 0 then
      return Future.successful(List.empty)
    Future(blocking(searchSafely(knowledgeType, candidateLimit, vector)))

  final override def search(
    vector: Vector[Float],
    threshold: Float,
    excludeId: Option[String]
  ): Future[List[VectorSearchResult]] =
    if !_ready || _vectorCount == 0 || vector.isEmpty || vector.size != dimension then
      return Future.successful(List.empty)
    Future(blocking(findSimilarSafely(vector, threshold, excludeId)))

  /**
   * Not gated by _ready or _vectorCount; it counts mapping rows directly.
   */
  final override def count(): Future[Int] =
    Future(blocking(countSafely))

  /**
   * BEGIN IMMEDIATE takes the write lock before any read, so the upsert, id lookup and embedding
   * replacement commit as one unit. The upsert keeps an existing row's id on conflict, so a
   * re-indexed knowledge id reuses its rowid and the delete-then-insert replaces the old
   * embedding.
   */
  private def indexVectorSafely(
    knowledgeId: String,
    knowledgeType: KnowledgeType,
    vector: Vector[Float]
  ): Try[Unit] =
    Try:
      withConnection: conn =>
        val beginStmt = conn.createStatement()
        beginStmt.execute("BEGIN IMMEDIATE")
        beginStmt.close()
        // Collects every statement and result set opened inside the transaction so the failure
        // path can close all of them; repeat closes are wrapped in Try.
        val opened = mutable.ListBuffer[AutoCloseable]()
        try
          val upsertStmt = conn.prepareStatement(
            """
                INSERT INTO knowledge_vectors (knowledge_id, knowledge_type) VALUES (?, ?)
                ON CONFLICT(knowledge_id) DO UPDATE SET knowledge_type = excluded.knowledge_type
              """
          )
          opened += upsertStmt
          upsertStmt.setString(1, knowledgeId)
          upsertStmt.setString(2, knowledgeType.toString)
          upsertStmt.executeUpdate()
          upsertStmt.close()

          val rowIdStmt = conn.prepareStatement("SELECT id FROM knowledge_vectors WHERE knowledge_id = ?")
          opened += rowIdStmt
          rowIdStmt.setString(1, knowledgeId)
          val rs = rowIdStmt.executeQuery()
          opened += rs
          if rs.next() then
            val rowId = rs.getLong(1)
            rs.close()
            rowIdStmt.close()

            val delVecStmt = conn.prepareStatement("DELETE FROM vec_knowledge WHERE rowid = ?")
            opened += delVecStmt
            delVecStmt.setLong(1, rowId)
            delVecStmt.executeUpdate()
            delVecStmt.close()

            val insertStmt = conn.prepareStatement("INSERT INTO vec_knowledge(rowid, embedding) VALUES (?, ?)")
            opened += insertStmt
            insertStmt.setLong(1, rowId)
            insertStmt.setBytes(2, FtsIndex.floatsToBytes(vector))
            insertStmt.executeUpdate()
            insertStmt.close()
          else
            rs.close()
            rowIdStmt.close()
          end if

          val commitStmt = conn.createStatement()
          opened += commitStmt
          commitStmt.execute("COMMIT")
          commitStmt.close()
          _vectorCount += 1
          logger.debug(s"Vec indexed vector for $knowledgeId ($knowledgeType) — dimension=${vector.size}")
        catch
          case e: Exception =>
            // After closing resources and attempting ROLLBACK, the original exception is rethrown
            // so the outer recover logs it.
            opened.foreach(r => Try(r.close()))
            try
              val rollbackStmt = conn.createStatement()
              rollbackStmt.execute("ROLLBACK")
              rollbackStmt.close()
            catch case _: Exception => ()
            throw e
        end try
    .recover:
      case e =>
        logger.debug(s"Failed to index vector for $knowledgeId: ${e.getMessage}")
        // The warning omits the id; the detail with the id and message goes to debug only.
        logger.warn("Failed to index vector")

  /**
   * Runs without an explicit transaction; the embedding is deleted first because its rowid can
   * only be found through the mapping row deleted afterwards. For an unknown id only the final
   * delete runs, matching nothing.
   */
  private def removeVectorSafely(knowledgeId: String): Try[Unit] =
    Try:
      withConnection: conn =>
        val rowIdStmt = conn.prepareStatement("SELECT id FROM knowledge_vectors WHERE knowledge_id = ?")
        rowIdStmt.setString(1, knowledgeId)
        val rs = rowIdStmt.executeQuery()
        if rs.next() then
          val rowId = rs.getLong(1)
          rs.close()
          rowIdStmt.close()

          val delVecStmt = conn.prepareStatement("DELETE FROM vec_knowledge WHERE rowid = ?")
          delVecStmt.setLong(1, rowId)
          delVecStmt.executeUpdate()
          delVecStmt.close()
        else
          rs.close()
          rowIdStmt.close()
        end if

        val delStmt = conn.prepareStatement("DELETE FROM knowledge_vectors WHERE knowledge_id = ?")
        delStmt.setString(1, knowledgeId)
        delStmt.executeUpdate()
        delStmt.close()
    .recover:
      case e =>
        logger.debug(s"Failed to remove vector for $knowledgeId: ${e.getMessage}")
        logger.warn("Failed to remove vector")

  private def searchSafely(
    knowledgeType: Option[KnowledgeType],
    candidateLimit: Int,
    vector: Vector[Float]
  ): List[VectorSearchResult] =
    Try:
      withConnection: conn =>
        // KNN candidates are post-filtered by knowledge type after the JOIN,
        // so a type filter widens the candidate pool threefold.
        val fusionLimit = knowledgeType.map(_ => candidateLimit * 3).getOrElse(candidateLimit)
        val sql =
          s"""
              SELECT sub.rowid, sub.distance, kv.knowledge_id, kv.knowledge_type
              FROM (
                SELECT rowid, distance
                FROM vec_knowledge
                WHERE embedding MATCH ?
                AND k = $fusionLimit
              ) sub
              JOIN knowledge_vectors kv ON kv.id = sub.rowid
            """
        val pstmt = conn.prepareStatement(sql)
        try
          pstmt.setBytes(1, FtsIndex.floatsToBytes(vector))
          val rs = pstmt.executeQuery()
          try
            val buf = mutable.ListBuffer[VectorSearchResult]()
            while rs.next() do
              val knowledgeId   = rs.getString("knowledge_id")
              val typeName      = rs.getString("knowledge_type")
              // With cosine distance, score is similarity: distance 0.2 gives 0.8.
              val score         = 1.0f - rs.getFloat("distance")
              val kType         = kindFromName(typeName)
              // Post-filter by knowledge type
              if knowledgeType.forall(_ == kType) then
                buf += VectorSearchResult(
                  id = knowledgeId,
                  knowledgeType = kType,
                  score = score
                )
            // Sorted by descending score and cut back to candidateLimit, e.g. 12 of 30 rows match
            // the type and the best 10 are returned.
            buf.toList
              .sortBy(-_.score)
              .take(candidateLimit)
          finally rs.close()
        finally pstmt.close()
    .recover:
      // Any non-fatal failure, including a failed extension load, becomes an empty list.
      case e =>
        logger.warn(s"Vec knowledge search failed: ${e.getMessage}")
        List.empty
    .getOrElse(List.empty)

  /**
   * Takes the 50 nearest rows, keeps those at or above threshold and drops excludeId; e.g.
   * threshold 0.85 keeps distance 0.1 (score 0.9) and drops 0.2 (score 0.8). No sort is applied
   * here.
   */
  private def findSimilarSafely(
    vector: Vector[Float],
    threshold: Float,
    excludeId: Option[String]
  ): List[VectorSearchResult] =
    Try:
      withConnection: conn =>
        val pstmt = conn.prepareStatement(
          """
              SELECT sub.rowid, sub.distance, kv.knowledge_id, kv.knowledge_type
              FROM (
                SELECT rowid, distance
                FROM vec_knowledge
                WHERE embedding MATCH ?
                AND k = 50
              ) sub
              JOIN knowledge_vectors kv ON kv.id = sub.rowid
            """
        )
        try
          pstmt.setBytes(1, FtsIndex.floatsToBytes(vector))
          val rs = pstmt.executeQuery()
          try
            val buf = mutable.ListBuffer[VectorSearchResult]()
            while rs.next() do
              val knowledgeId = rs.getString("knowledge_id")
              val score = 1.0f - rs.getFloat("distance")
              if score >= threshold && !excludeId.contains(knowledgeId) then
                val typeName = rs.getString("knowledge_type")
                buf += VectorSearchResult(
                  id = knowledgeId,
                  knowledgeType = kindFromName(typeName),
                  score = score
                )
            buf.toList
          finally rs.close()
        finally pstmt.close()
    .recover:
      case e =>
        logger.warn(s"Vec findSimilar failed: ${e.getMessage}")
        List.empty
    .getOrElse(List.empty)

  /**
   * Returns 0 both for an empty table and when the query fails.
   */
  private def countSafely: Int =
    Try:
      pool.withConnection: conn =>
        val stmt = conn.createStatement()
        val rs   = stmt.executeQuery("SELECT COUNT(*) FROM knowledge_vectors")
        val n    = if rs.next() then rs.getInt(1) else 0
        rs.close()
        stmt.close()
        n
    .recover:
      case e =>
        logger.warn(s"Vec count failed: ${e.getMessage}")
        0
    .getOrElse(0)

  /**
   * Maps the names written by knowledgeType.toString back to values; any other stored string
   * becomes Skill.
   */
  private def kindFromName(typeName: String): KnowledgeType =
    typeName match
      case "EntityDocument" => KnowledgeType.EntityDocument
      case "Skill"          => KnowledgeType.Skill
      case "Antipattern"    => KnowledgeType.Antipattern
      case "Entity"         => KnowledgeType.Entity
      case _                => KnowledgeType.Skill // fallback
