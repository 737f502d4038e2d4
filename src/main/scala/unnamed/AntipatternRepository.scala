/*
 * Stores antipatterns in SQLite: a main table, a version-history table and an FTS5 keyword index
 * over the searchable text. createTables must run before any other call, because every other
 * method assumes its tables and added columns exist. Each write goes to the antipatterns row first
 * and then mirrors the text into antipatterns_fts through syncFtsRow; deleteById clears the index
 * entry before the row. List fields are stored as circe JSON text, and mapRow turns a row back
 * into an Antipattern, falling back to defaults when stored values cannot be read. Public writes
 * are wrapped in scala.util.Try, so SQL errors come back as a Failure rather than being thrown.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import io.circe.syntax._

/**
 * SQLite persistence for Antipattern entities.
 *
 * Schema strategy:
 * - antipatterns table stores the entities
 * - antipattern_versions table stores version snapshots
 * - FTS5 indexes name, description, mitigation, indicators, consequence and keywords for keyword search
 *
 * @see [[Antipattern]] for the entity model
 * @see [[AntipatternSeverity]] for severity levels
 */
class AntipatternRepository(protected val pool: DatabasePool) extends LazyLogging with DatabaseAccess {
  protected def getPool: DatabasePool = pool

  /**
   * Schema setup that can be run on every start: tables and indexes use IF NOT EXISTS, and columns
   * missing from the CREATE TABLE are added afterwards with ALTER statements.
   */
  def createTables(): Unit = withConnection { conn =>
    val stmt = conn.createStatement()
    stmt.execute("""
        CREATE TABLE IF NOT EXISTS antipatterns (
          id TEXT PRIMARY KEY,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          model_tags TEXT NOT NULL,
          source TEXT NOT NULL,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          indicators TEXT NOT NULL,
          embedding BLOB,
          severity TEXT NOT NULL,
          consequence TEXT NOT NULL,
          mitigation TEXT NOT NULL,
          alternatives TEXT NOT NULL DEFAULT '[]',
          detection_rate REAL NOT NULL,
          false_positive_rate REAL NOT NULL,
          status TEXT NOT NULL,
          superseded_by TEXT
        )
      """)
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_status ON antipatterns(status)")
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_category ON antipatterns(category)")
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_severity ON antipatterns(severity)")
    // scope, scope_id, usage_count, last_used, embedding_model, source_activity_id, keywords and
    // source_language are not in the CREATE TABLE above, so these ALTERs are the only place they
    // are added, for new and existing tables alike.
    FtsIndex.executeIgnoreDuplicateColumn(
      stmt,
      "ALTER TABLE antipatterns ADD COLUMN scope TEXT NOT NULL DEFAULT 'global'"
    )
    FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE antipatterns ADD COLUMN scope_id TEXT")
    // This index is created only after both scope columns have been added, because it refers to
    // them.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_scope ON antipatterns(scope, scope_id)")
    FtsIndex.executeIgnoreDuplicateColumn(
      stmt,
      "ALTER TABLE antipatterns ADD COLUMN usage_count INTEGER NOT NULL DEFAULT 0"
    )
    FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE antipatterns ADD COLUMN last_used TEXT")
    FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE antipatterns ADD COLUMN embedding_model TEXT")
    FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE antipatterns ADD COLUMN source_activity_id TEXT")
    // Placed after the source_activity_id ALTER for the same reason as the scope index.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_antipatterns_activity ON antipatterns(source_activity_id)")
    FtsIndex.executeIgnoreDuplicateColumn(
      stmt,
      "ALTER TABLE antipatterns ADD COLUMN keywords TEXT NOT NULL DEFAULT '[]'"
    )
    FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE antipatterns ADD COLUMN source_language TEXT")

    stmt.execute("""
        CREATE TABLE IF NOT EXISTS antipattern_versions (
          id TEXT NOT NULL,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          indicators TEXT NOT NULL,
          severity TEXT NOT NULL,
          consequence TEXT NOT NULL,
          mitigation TEXT NOT NULL,
          detection_rate REAL NOT NULL,
          status TEXT NOT NULL,
          changed_at TEXT NOT NULL,
          change_reason TEXT,
          PRIMARY KEY (id, version)
        )
      """)
    stmt.execute(
      "CREATE INDEX IF NOT EXISTS idx_antipattern_versions_id ON antipattern_versions(id)")

    // The FTS table is external-content: it keeps only the index and reads row text from
    // antipatterns by rowid. Its column order (name, description, mitigation, indicators,
    // consequence, keywords) sets the order of the bm25 weights in searchFts.
    try {
      stmt.execute("""
          CREATE VIRTUAL TABLE IF NOT EXISTS antipatterns_fts USING fts5(
            name, description, mitigation, indicators, consequence, keywords,
            content='antipatterns', content_rowid='rowid'
          )
        """)
      // An existing table from before the keywords column fails this query, leading to the migration below.
      stmt.executeQuery("SELECT keywords FROM antipatterns_fts LIMIT 0").close()
    } catch {
      // Reached when the probe query finds no keywords column or the CREATE itself failed. The
      // index is dropped and rebuilt with the full column list; if this also fails, the error is
      // only logged and keyword search later returns empty results.
      case _: java.sql.SQLException =>
        try {
          stmt.execute("DROP TABLE IF EXISTS antipatterns_fts")
          stmt.execute("""
              CREATE VIRTUAL TABLE antipatterns_fts USING fts5(
                name, description, mitigation, indicators, consequence, keywords,
                content='antipatterns', content_rowid='rowid'
              )
            """)
          logger.debug("Migrated antipatterns_fts to include keywords column")
        } catch {
          case e: java.sql.SQLException =>
            logger.debug(s"FTS5 table antipatterns_fts migration failed: ${e.getMessage}")
        }
    }

    stmt.close()
  }

  // Writes the antipattern's searchable text into the FTS index
  private def syncFtsRow(conn: java.sql.Connection, p: Antipattern): Unit =
    FtsIndex.replaceRow(
      conn,
      "antipatterns",
      "antipatterns_fts",
      p.id,
      "name" -> p.name,
      "description" -> p.description,
      "mitigation" -> p.mitigation,
      "indicators" -> p.indicators.mkString("; "),
      "consequence" -> p.consequence,
      "keywords" -> p.keywords.mkString(" ")
    )

  /**
   * INSERT OR REPLACE overwrites a row with the same id instead of failing, so inserting an
   * existing antipattern replaces it completely. Placeholders 1 to 26 follow the column list in
   * order; adding a column means changing the list, the VALUES count and every index after it.
   */
  private def insertRow(p: Antipattern): Unit = withConnection { conn =>
    val sql =
      """
        INSERT OR REPLACE INTO antipatterns (
          id, version, name, description, category, model_tags, source,
          created_at, updated_at, indicators, embedding, severity,
          consequence, mitigation, detection_rate,
          false_positive_rate, status, superseded_by, source_activity_id, keywords,
          embedding_model, usage_count, last_used, scope, scope_id, source_language
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """
    val stmt = conn.prepareStatement(sql)
    stmt.setString(1, p.id)
    stmt.setInt(2, p.version)
    stmt.setString(3, p.name)
    stmt.setString(4, p.description)
    stmt.setString(5, p.category)
    // List and source fields are saved as compact JSON and decoded again by mapRow.
    stmt.setString(6, p.modelTags.asJson.noSpaces)
    stmt.setString(7, p.source.asJson.noSpaces)
    stmt.setString(8, p.createdAt.toString)
    stmt.setString(9, p.updatedAt.toString)
    stmt.setString(10, p.indicators.asJson.noSpaces)
    // Absent optional values are bound as typed SQL NULL; the same pattern is used for every
    // Option below.
    p.embedding match {
      case Some(v) => stmt.setBytes(11, encodeEmbedding(v))
      case None    => stmt.setNull(11, java.sql.Types.BLOB)
    }
    stmt.setString(12, p.severity.toString)
    stmt.setString(13, p.consequence)
    stmt.setString(14, p.mitigation)
    stmt.setFloat(15, p.detectionRate)
    stmt.setFloat(16, p.falsePositiveRate)
    stmt.setString(17, p.status.toString)
    p.supersededBy match {
      case Some(v) => stmt.setString(18, v)
      case None    => stmt.setNull(18, java.sql.Types.VARCHAR)
    }
    p.sourceActivityId match {
      case Some(v) => stmt.setString(19, v)
      case None    => stmt.setNull(19, java.sql.Types.VARCHAR)
    }
    stmt.setString(20, p.keywords.asJson.noSpaces)
    p.embeddingModel match {
      case Some(v) => stmt.setString(21, v)
      case None    => stmt.setNull(21, java.sql.Types.VARCHAR)
    }
    stmt.setInt(22, p.usageCount)
    p.lastUsed match {
      case Some(v) => stmt.setString(23, v.toString)
      case None    => stmt.setNull(23, java.sql.Types.VARCHAR)
    }
    // The scope is split into a name and an optional id, which mapRow later recombines with
    // KnowledgeScope.resolveScope.
    val (scopeName, scopeId) = KnowledgeScope.describeScope(p.scope)
    stmt.setString(24, scopeName)
    scopeId match {
      case Some(v) => stmt.setString(25, v)
      case None    => stmt.setNull(25, java.sql.Types.VARCHAR)
    }
    p.sourceLanguage match {
      case Some(v) => stmt.setString(26, v)
      case None    => stmt.setNull(26, java.sql.Types.VARCHAR)
    }
    stmt.executeUpdate()
    stmt.close()
    // An index failure is logged and swallowed, so the base row stays written even when it is
    // missing from keyword search.
    try syncFtsRow(conn, p)
    catch {
      case e: java.sql.SQLException =>
        logger.debug(s"FTS sync failed for antipattern ${p.id}: ${e.getMessage}")
    }
  }

  /**
   * Converts any exception from the insert, such as a NOT NULL violation, into a Failure.
   */
  def tryInsert(p: Antipattern): scala.util.Try[Unit] =
    scala.util.Try(insertRow(p))

  /**
   * id is the primary key, so at most one row can match; None when it is absent.
   */
  def findById(id: String): Option[Antipattern] = withConnection { conn =>
    val stmt = conn.prepareStatement("SELECT * FROM antipatterns WHERE id = ?")
    stmt.setString(1, id)
    val rs = stmt.executeQuery()
    val result = if (rs.next()) Some(mapRow(rs)) else None
    rs.close()
    stmt.close()
    result
  }

  /**
   * Returns one page of antipatterns plus the total number of matching rows, which ignores limit
   * and offset. Filters that are None add no condition.
   */
  def listPage(
      status: Option[KnowledgeStatus],
      category: Option[String],
      severity: Option[AntipatternSeverity],
      limit: Int,
      offset: Int
  ): (List[Antipattern], Int) = withConnection { conn =>
    // Clauses are built in the order status, category, severity, and bind must set values in that
    // same order so each value lands on its own placeholder. Binding always starts at index 1.
    val (where, bindIdx) = {
      val clauses = List(
        status.map(_ => "status = ?"),
        category.map(_ => "category = ?"),
        severity.map(_ => "severity = ?")
      ).flatten
      if (clauses.nonEmpty) ("WHERE " + clauses.mkString(" AND "), 1) else ("", 1)
    }
    // Returns the next free placeholder index. With only status and severity given, it binds
    // positions 1 and 2 and returns 3, so LIMIT goes to 3 and OFFSET to 4.
    def bind(stmt: java.sql.PreparedStatement, startIdx: Int): Int = {
      var idx = startIdx
      status.foreach { d =>
        stmt.setString(idx, d.toString)
        idx += 1
      }
      category.foreach { c =>
        stmt.setString(idx, c)
        idx += 1
      }
      severity.foreach { s =>
        stmt.setString(idx, s.toString)
        idx += 1
      }
      idx
    }

    // The count runs as its own query over the same WHERE clause, which lets callers compute the
    // page count.
    val countStmt = conn.prepareStatement(s"SELECT COUNT(*) FROM antipatterns $where")
    bind(countStmt, bindIdx)
    val crs = countStmt.executeQuery()
    val total = if (crs.next()) crs.getInt(1) else 0
    crs.close()
    countStmt.close()

    val stmt = conn.prepareStatement(s"SELECT * FROM antipatterns $where ORDER BY updated_at DESC LIMIT ? OFFSET ?")
    val filledIdx = bind(stmt, bindIdx)
    stmt.setInt(filledIdx, limit)
    stmt.setInt(filledIdx + 1, offset)
    val rs = stmt.executeQuery()
    // Each element calls rs.next() and then maps the current row; toList reads everything before
    // rs.close below.
    val results = Iterator.continually((rs, rs.next())).takeWhile(_._2).map(x => mapRow(x._1)).toList
    rs.close()
    stmt.close()
    (results, total)
  }

  /**
   * The index entry is removed first, while the row it points at still exists. An error there is
   * not caught, so the DELETE does not run and tryDelete returns a Failure. Returns false when no
   * row has the id.
   */
  private def deleteById(id: String): Boolean = withConnection { conn =>
    FtsIndex.deleteRowById(conn, "antipatterns", "antipatterns_fts", id)
    val stmt = conn.prepareStatement("DELETE FROM antipatterns WHERE id = ?")
    stmt.setString(1, id)
    val deleted = stmt.executeUpdate()
    stmt.close()
    deleted > 0
  }

  def tryDelete(id: String): scala.util.Try[Boolean] =
    scala.util.Try(deleteById(id))

  /**
   * Same column bindings as insertRow, shifted down by one, with id bound last at 26 for the WHERE
   * clause. Unlike insertRow it never creates a row: an unknown id gives false.
   */
  private def updateRow(p: Antipattern): Boolean = withConnection { conn =>
    val sql =
      """
        UPDATE antipatterns SET
          version = ?, name = ?, description = ?, category = ?, model_tags = ?, source = ?,
          created_at = ?, updated_at = ?, indicators = ?, embedding = ?, severity = ?,
          consequence = ?, mitigation = ?, detection_rate = ?, false_positive_rate = ?,
          status = ?, superseded_by = ?, source_activity_id = ?, keywords = ?,
          embedding_model = ?, usage_count = ?, last_used = ?, scope = ?, scope_id = ?, source_language = ?
        WHERE id = ?
      """
    val stmt = conn.prepareStatement(sql)
    stmt.setInt(1, p.version)
    stmt.setString(2, p.name)
    stmt.setString(3, p.description)
    stmt.setString(4, p.category)
    stmt.setString(5, p.modelTags.asJson.noSpaces)
    stmt.setString(6, p.source.asJson.noSpaces)
    stmt.setString(7, p.createdAt.toString)
    stmt.setString(8, p.updatedAt.toString)
    stmt.setString(9, p.indicators.asJson.noSpaces)
    p.embedding match {
      case Some(v) => stmt.setBytes(10, encodeEmbedding(v))
      case None    => stmt.setNull(10, java.sql.Types.BLOB)
    }
    stmt.setString(11, p.severity.toString)
    stmt.setString(12, p.consequence)
    stmt.setString(13, p.mitigation)
    stmt.setFloat(14, p.detectionRate)
    stmt.setFloat(15, p.falsePositiveRate)
    stmt.setString(16, p.status.toString)
    p.supersededBy match {
      case Some(v) => stmt.setString(17, v)
      case None    => stmt.setNull(17, java.sql.Types.VARCHAR)
    }
    p.sourceActivityId match {
      case Some(v) => stmt.setString(18, v)
      case None    => stmt.setNull(18, java.sql.Types.VARCHAR)
    }
    stmt.setString(19, p.keywords.asJson.noSpaces)
    p.embeddingModel match {
      case Some(v) => stmt.setString(20, v)
      case None    => stmt.setNull(20, java.sql.Types.VARCHAR)
    }
    stmt.setInt(21, p.usageCount)
    p.lastUsed match {
      case Some(v) => stmt.setString(22, v.toString)
      case None    => stmt.setNull(22, java.sql.Types.VARCHAR)
    }
    val (scopeName, scopeId) = KnowledgeScope.describeScope(p.scope)
    stmt.setString(23, scopeName)
    scopeId match {
      case Some(v) => stmt.setString(24, v)
      case None    => stmt.setNull(24, java.sql.Types.VARCHAR)
    }
    p.sourceLanguage match {
      case Some(v) => stmt.setString(25, v)
      case None    => stmt.setNull(25, java.sql.Types.VARCHAR)
    }
    stmt.setString(26, p.id)
    val updated = stmt.executeUpdate()
    stmt.close()
    // The index is synced only when a row was actually changed, so a miss leaves antipatterns_fts
    // untouched.
    if (updated > 0) {
      try syncFtsRow(conn, p)
      catch {
        case e: java.sql.SQLException =>
          logger.debug(s"FTS sync failed for antipattern ${p.id}: ${e.getMessage}")
      }
    }
    updated > 0
  }

  def tryUpdate(p: Antipattern): scala.util.Try[Boolean] =
    scala.util.Try(updateRow(p))

  /**
   * Returns every antipattern linked to the activity id, or an empty list when none are.
   */
  def findBySourceActivityId(activityId: String): List[Antipattern] = withConnection { conn =>
    val stmt = conn.prepareStatement("SELECT * FROM antipatterns WHERE source_activity_id = ?")
    stmt.setString(1, activityId)
    val rs = stmt.executeQuery()
    val results = Iterator
      .continually((rs, rs.next()))
      .takeWhile(_._2)
      .map(_._1)
      .map(mapRow)
      .toList
    rs.close()
    stmt.close()
    results
  }

  /**
   * Returns (id, score) pairs for Active antipatterns, with the best match first. A blank query
   * returns at once without opening a connection.
   */
  def searchFts(query: String, limit: Int): List[(String, Double)] = {
    if (query.isBlank) return List.empty
    withConnection { conn =>
      val ftsQuery = toFtsQuery(query)
      var stmt: java.sql.PreparedStatement = null
      try {
        // The bm25 weights follow the FTS column order: name 5, description 2, mitigation 1,
        // indicators 10, consequence 3, keywords 12, so a hit in keywords or indicators counts
        // most. bm25 gives lower values to better matches, which is why the results are sorted in
        // ascending order.
        stmt = conn.prepareStatement(
          """
            SELECT a.id, bm25(antipatterns_fts, 5.0, 2.0, 1.0, 10.0, 3.0, 12.0) as score
            FROM antipatterns_fts 
            JOIN antipatterns a ON antipatterns_fts.rowid = a.rowid
            WHERE antipatterns_fts MATCH ?
            AND a.status = 'Active'
            ORDER BY score
            LIMIT ?
          """
        )
        stmt.setString(1, ftsQuery)
        stmt.setInt(2, limit)
        val rs = stmt.executeQuery()
        val results = scala.collection.mutable.ListBuffer[(String, Double)]()
        while (rs.next()) {
          val id = rs.getString("id")
          // The score is negated so that higher means better: a bm25 value of -7.2 is returned as
          // 7.2.
          val score = -rs.getDouble("score")
          results += (id -> score)
        }
        rs.close()
        results.toList
      } catch {
        // A missing index table or a query that FTS5 rejects gives an empty list instead of an
        // error.
        case e: java.sql.SQLException =>
          logger.debug(s"FTS5 search failed (table may not exist): ${e.getMessage}")
          List.empty
      } finally {
        if (stmt != null) stmt.close()
      }
    }
  }

  /**
   * 'Active' matches the KnowledgeStatus.toString form that insertRow and updateRow write.
   */
  def countActive(): Int = withConnection { conn =>
    val stmt = conn.createStatement()
    val rs = stmt.executeQuery("SELECT COUNT(*) FROM antipatterns WHERE status = 'Active'")
    val count = if (rs.next()) rs.getInt(1) else 0
    rs.close()
    stmt.close()
    count
  }

  /**
   * Rebuilds an Antipattern from the current row. Unreadable JSON gives empty lists, an unknown
   * source becomes KnowledgeSource.extracted("unknown"), an unknown severity becomes Medium, an
   * unknown status becomes Active and an unresolvable scope becomes Global. The columns added by
   * ALTER are read inside Try with a default value. The created_at and updated_at timestamps have
   * no fallback, so a malformed one makes the whole read throw.
   */
  @annotation.nowarn("cat=unused-params")
  private def mapRow(rs: java.sql.ResultSet): Antipattern =
    Antipattern(
      id = rs.getString("id"),
      version = rs.getInt("version"),
      name = rs.getString("name"),
      description = rs.getString("description"),
      category = rs.getString("category"),
      modelTags = decode[List[ModelTag]](rs.getString("model_tags")).getOrElse(List.empty[ModelTag]),
      source = decode[KnowledgeSource](rs.getString("source")).getOrElse(KnowledgeSource.extracted("unknown")),
      createdAt = java.time.Instant.parse(rs.getString("created_at")),
      updatedAt = java.time.Instant.parse(rs.getString("updated_at")),
      indicators = decode[List[String]](rs.getString("indicators")).getOrElse(List.empty[String]),
      keywords = util.Try(decode[List[String]](rs.getString("keywords")).getOrElse(List.empty[String])).getOrElse(
        List.empty[String]
      ),
      embedding = Option(rs.getBytes("embedding")).map(decodeEmbedding),
      embeddingModel = util.Try(Option(rs.getString("embedding_model"))).getOrElse(None),
      severity =
        AntipatternSeverity.values.find(_.toString == rs.getString("severity")).getOrElse(AntipatternSeverity.Medium),
      consequence = rs.getString("consequence"),
      mitigation = rs.getString("mitigation"),
      detectionRate = rs.getFloat("detection_rate"),
      falsePositiveRate = rs.getFloat("false_positive_rate"),
      status = KnowledgeStatus.values.find(_.toString == rs.getString("status")).getOrElse(KnowledgeStatus.Active),
      supersededBy = Option(rs.getString("superseded_by")),
      scope = util.Try(KnowledgeScope.resolveScope(rs.getString("scope"), Option(rs.getString("scope_id"))))
        .getOrElse(KnowledgeScope.Global),
      usageCount = util.Try(rs.getInt("usage_count")).getOrElse(0),
      lastUsed = util.Try(Option(rs.getString("last_used")).map(java.time.Instant.parse)).getOrElse(None),
      sourceActivityId = util.Try(Option(rs.getString("source_activity_id"))).getOrElse(None),
      sourceLanguage = util.Try(Option(rs.getString("source_language"))).getOrElse(None)
    )
}
