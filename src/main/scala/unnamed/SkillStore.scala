/*
 * Stores Skill records in SQLite and keeps a full-text index over them in step with the base
 * table. createSchema builds the skills table and adds later columns, indexes and the skills_fts
 * FTS5 table; it must run before the writers, since upsert and update bind columns such as scope
 * and keywords that only exist after those migrations. Writers turn list and object fields into
 * JSON text, and readers turn them back through mapRow with fallbacks. Every successful write or
 * delete also updates skills_fts through FtsIndex on the same connection, so the BM25 search in
 * searchFts sees current text. Each public method opens its own connection through withConnection
 * from DatabaseAccess, and the try* wrappers return exceptions as Try.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import io.circe.syntax._
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.time.Instant
import scala.util.Try

/**
 * Holds no mutable state of its own, so calls share no statements or result sets; every statement
 * and result set is opened and closed inside a single withConnection block.
 */
class SkillStore(protected val pool: DatabasePool) extends LazyLogging with DatabaseAccess {


  /**
   * Can be run on every start: tables and indexes use IF NOT EXISTS, and later columns are added
   * through FtsIndex.executeIgnoreDuplicateColumn.
   */
  def createSchema(): Unit =
    // One Statement runs every DDL step in order; the base table has to exist before the indexes
    // and the ALTERs that follow.
    withConnection { conn =>
      val stmt = conn.createStatement()
      stmt.execute("""
        CREATE TABLE IF NOT EXISTS skills (
          id TEXT PRIMARY KEY,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          model_tags TEXT NOT NULL,
          source TEXT NOT NULL,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          trigger_conditions TEXT NOT NULL,
          required_instruments TEXT NOT NULL,
          embedding BLOB,
          guidance TEXT NOT NULL,
          examples TEXT NOT NULL,
          effectiveness_score REAL NOT NULL,
          status TEXT NOT NULL,
          superseded_by TEXT
        )
      """)
      // These indexes back the status and category filters used by pageSkills, countActive and
      // both searches.
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_skills_status ON skills(status)")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_skills_category ON skills(category)")

      // Additive migrations: scope for project-local/global targeting, and
      // provenance counters.
      FtsIndex.executeIgnoreDuplicateColumn(
        stmt,
        "ALTER TABLE skills ADD COLUMN scope TEXT NOT NULL DEFAULT 'global'"
      )
      // scope_id has no default, so rows stored before this column existed read back as NULL,
      // which mapRow passes to resolveScope as None.
      FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE skills ADD COLUMN scope_id TEXT")
      // Created only after both scope columns are ensured; on an older table that lacks scope,
      // running this first would fail.
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_skills_scope ON skills(scope, scope_id)")
      FtsIndex.executeIgnoreDuplicateColumn(
        stmt,
        "ALTER TABLE skills ADD COLUMN usage_count INTEGER NOT NULL DEFAULT 0"
      )
      FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE skills ADD COLUMN last_used TEXT")
      FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE skills ADD COLUMN embedding_model TEXT")
      FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE skills ADD COLUMN source_activity_id TEXT")
      stmt.execute(
        "CREATE INDEX IF NOT EXISTS idx_skills_activity ON skills(source_activity_id)"
      )
      // The '[]' default keeps older rows decodable as an empty JSON list in mapRow.
      FtsIndex.executeIgnoreDuplicateColumn(
        stmt,
        "ALTER TABLE skills ADD COLUMN keywords TEXT NOT NULL DEFAULT '[]'"
      )
      FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE skills ADD COLUMN source_language TEXT")

      // Version history table for revision tracking
      stmt.execute("""
        CREATE TABLE IF NOT EXISTS skill_versions (
          id TEXT NOT NULL,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          guidance TEXT NOT NULL,
          trigger_conditions TEXT NOT NULL,
          required_instruments TEXT NOT NULL,
          effectiveness_score REAL NOT NULL,
          status TEXT NOT NULL,
          changed_at TEXT NOT NULL,
          change_reason TEXT,
          PRIMARY KEY (id, version)
        )
      """)
      stmt.execute(
        "CREATE INDEX IF NOT EXISTS idx_skill_versions_id ON skill_versions(id)"
      )

      // FTS5 content-sync virtual table over name/description/guidance/trigger_conditions/keywords
      // for BM25 retrieval. Failures are only logged so the store keeps working on an
      // SQLite build without FTS5 (searchFts then returns an empty list).
      try {
        // content='skills' makes this an external-content table that reads text from skills by
        // rowid, so its column names must match columns in skills; no triggers are created here,
        // so entries are written through syncFts and removed through FtsIndex.deleteRowById.
        stmt.execute("""
          CREATE VIRTUAL TABLE IF NOT EXISTS skills_fts USING fts5(
            name, description, guidance, trigger_conditions, keywords,
            content='skills', content_rowid='rowid'
          )
        """)
        // An existing table from before the keywords column fails this query, leading to the migration below.
        stmt.executeQuery("SELECT keywords FROM skills_fts LIMIT 0").close()
      } catch {
        // Any SQLException from the create or the probe lands here, including an SQLite build
        // without FTS5; a failed drop-and-recreate is only logged, and searchFts then returns
        // empty results.
        case _: SQLException =>
          // Migration path: if table existed without keywords column, drop and recreate
          try {
            stmt.execute("DROP TABLE IF EXISTS skills_fts")
            // The recreated table starts with an empty index; rows are indexed again as they pass
            // through upsert or update.
            stmt.execute("""
              CREATE VIRTUAL TABLE skills_fts USING fts5(
                name, description, guidance, trigger_conditions, keywords,
                content='skills', content_rowid='rowid'
              )
            """)
            logger.debug("Migrated skills_fts to include keywords column")
          } catch {
            case e: SQLException =>
              logger.debug("FTS5 table skills_fts migration failed: {}", e.getMessage)
          }
      }

      stmt.close()
    }

  /**
   * Inserts or replaces by id; a failure in the FTS sync is logged inside upsert and does not turn
   * the result into a Failure.
   */
  def trySave(skill: Skill): Try[Unit] =
    Try(upsert(skill))

  /**
   * id is the primary key, so at most one row matches; a missing id gives None.
   */
  def findById(id: String): Option[Skill] =
    withConnection { conn =>
      val pstmt = conn.prepareStatement("SELECT * FROM skills WHERE id = ?")
      pstmt.setString(1, id)
      val rs = pstmt.executeQuery()
      val result = if (rs.next()) Some(mapRow(rs)) else None
      rs.close()
      pstmt.close()
      result
    }

  /**
   * Returns one page of skills plus the total count of all rows that match the filters, with limit
   * and offset ignored for that count. The same WHERE text and the same binding order, status then
   * category, are used for both queries. Example: status=Some(Active) and category=None give
   * "WHERE status = ?"; the count binds parameter 1, and the page query binds status at 1, limit
   * at 2 and offset at 3.
   */
  def pageSkills(
      status: Option[KnowledgeStatus],
      category: Option[String],
      limit: Int,
      offset: Int
  ): (List[Skill], Int) =
    withConnection { conn =>
      val conditions = List(
        status.map(_ => "status = ?"),
        category.map(_ => "category = ?")
      ).flatten
      // With both filters None there is no WHERE, and every row is counted and paged.
      val where = if (conditions.nonEmpty) "WHERE " + conditions.mkString(" AND ") else ""

      val countStmt = conn.prepareStatement(s"SELECT COUNT(*) FROM skills $where")
      // idx tracks the next placeholder, because the number of parameters depends on which filters
      // are present.
      var idx = 1
      status.foreach { s =>
        countStmt.setString(idx, s.toString)
        idx += 1
      }
      category.foreach { c =>
        countStmt.setString(idx, c)
        idx += 1
      }
      val countRs = countStmt.executeQuery()
      val total = if (countRs.next()) countRs.getInt(1) else 0
      countRs.close()
      countStmt.close()

      // updated_at holds Instant.toString text, so newest first is a descending string sort.
      val stmt = conn.prepareStatement(
        s"SELECT * FROM skills $where ORDER BY updated_at DESC LIMIT ? OFFSET ?"
      )
      // Reset so the page query binds its filters from placeholder 1 again.
      idx = 1
      status.foreach { s =>
        stmt.setString(idx, s.toString)
        idx += 1
      }
      category.foreach { c =>
        stmt.setString(idx, c)
        idx += 1
      }
      // limit and offset always take the two placeholders after the filters.
      stmt.setInt(idx, limit)
      stmt.setInt(idx + 1, offset)
      val rs = stmt.executeQuery()
      val buffer = scala.collection.mutable.ListBuffer.empty[Skill]
      while (rs.next()) {
        buffer += mapRow(rs)
      }
      rs.close()
      stmt.close()

      (buffer.toList, total)
    }

  /**
   * true only when a row with this id existed and was deleted.
   */
  def tryDeleteById(id: String): Try[Boolean] =
    Try(deleteById(id))

  /**
   * Never inserts: an unknown id gives Success(false) and leaves skills_fts unchanged.
   */
  def tryUpdate(skill: Skill): Try[Boolean] =
    Try(update(skill))

  /**
   * Returns skills of any status linked to the activity, in no stated order; the lookup is backed
   * by idx_skills_activity.
   */
  def findBySourceActivityId(activityId: String): List[Skill] =
    withConnection { conn =>
      val pstmt = conn.prepareStatement("SELECT * FROM skills WHERE source_activity_id = ?")
      pstmt.setString(1, activityId)
      val rs = pstmt.executeQuery()
      val buffer = scala.collection.mutable.ListBuffer.empty[Skill]
      while (rs.next()) buffer += mapRow(rs)
      rs.close()
      pstmt.close()
      buffer.toList
    }

  /**
   * Returns (id, score) pairs for Active skills only, best match first, with higher scores meaning
   * better matches. A blank query returns before any connection is taken. toFtsQuery turns the raw
   * text into the MATCH expression.
   */
  def searchFts(query: String, limit: Int): List[(String, Double)] =
    if (query.isBlank) {
      List.empty
    } else {
      withConnection { conn =>
        var stmt: java.sql.PreparedStatement = null
        try {
          // The bm25 weights follow the column order of skills_fts: name 5, description 2,
          // guidance 1, trigger_conditions 10 and keywords 12, so a hit in keywords or trigger
          // conditions counts for the most.
          stmt = conn.prepareStatement(
            """
            SELECT s.id, bm25(skills_fts, 5.0, 2.0, 1.0, 10.0, 12.0) as score
            FROM skills_fts 
            JOIN skills s ON skills_fts.rowid = s.rowid
            WHERE skills_fts MATCH ?
            AND s.status = 'Active'
            ORDER BY score
            LIMIT ?
          """
          )
          stmt.setString(1, toFtsQuery(query))
          stmt.setInt(2, limit)
          val rs      = stmt.executeQuery()
          val results = scala.collection.mutable.ListBuffer.empty[(String, Double)]
          // Rows arrive in ascending raw bm25 order, so after negation the list is already in
          // descending score order; for example, raw values -7.1 and -2.4 become 7.1 and 2.4.
          while (rs.next()) {
            val id    = rs.getString("id")
            val score = -rs.getDouble("score") // bm25 returns negative scores (lower is better)
            results += ((id, score))
          }
          rs.close()
          results.toList
        } catch {
          // Catches every SQLException raised while preparing or running the query, not only a
          // missing table, and returns an empty list.
          case e: SQLException =>
            // FTS5 table may not exist if SQLite was built without FTS5
            logger.debug("FTS5 search failed (table may not exist): {}", e.getMessage)
            List.empty
        } finally {
          if (stmt != null) stmt.close()
        }
      }
    }

  /**
   * Returns the ids of Active skills whose trigger_conditions or keywords text contains any query
   * term as a case-insensitive substring. keywords holds JSON text, so matches can include its
   * brackets and quotes. Results have no ranking. Example: "fix db timeout" drops "db" for length
   * and keeps "fix" and "timeout" unless they are stop words.
   */
  def searchByTriggerConditions(query: String, limit: Int): List[String] = {
    // Extract meaningful terms (length >= 3, exclude stop words)
    val rawTerms = query.split("\\s+")
    // distinct runs before lowercasing, so "Json" and "json" stay as two terms and each adds its
    // own clause.
    val terms = rawTerms
      .filter(t => t.length >= 3 && !FtsIndex.getStopWords.contains(t.toLowerCase))
      .distinct
      .take(20) // At most 20 terms
    
    // A blank query splits into empty tokens that the length filter removes, and the method
    // returns before taking a connection.
    if (query.isBlank || terms.isEmpty) {
      return List.empty
    }

    withConnection { conn =>
      // Build WHERE clause: (LOWER(trigger_conditions) LIKE ? OR LOWER(keywords) LIKE ?) OR ...
      val likeClauses = terms.map(_ => "(LOWER(trigger_conditions) LIKE ? OR LOWER(keywords) LIKE ?)")
      val whereClause = likeClauses.mkString(" OR ")
      
      val sql = s"""
          SELECT id FROM skills
          WHERE status = 'Active'
          AND ($whereClause)
          LIMIT ?
        """
      
      val stmt = conn.prepareStatement(sql)
      // Term i binds placeholders 2i+1 and 2i+2; with two terms those are 1 to 4, and limit goes
      // to 5, which is terms.length * 2 + 1.
      terms.zipWithIndex.foreach { case (term, idx) =>
        val likePattern = "%" + term.toLowerCase + "%"
        // trigger_conditions and keywords each get the same pattern (search both columns)
        stmt.setString(idx * 2 + 1, likePattern)
        stmt.setString(idx * 2 + 2, likePattern)
      }
      stmt.setInt(terms.length * 2 + 1, limit)

      // Only execution and reading are caught; an SQLException from prepareStatement reaches the
      // caller.
      try {
        val rs = stmt.executeQuery()
        val results = scala.collection.mutable.ListBuffer.empty[String]
        while (rs.next()) {
          results += rs.getString("id")
        }
        rs.close()
        results.toList
      } catch {
        case e: SQLException =>
          logger.debug("Trigger condition search failed: {}", e.getMessage)
          List.empty
      } finally {
        stmt.close()
      }
    }
  }

  /**
   * The literal 'Active' matches the text that upsert and update write with status.toString.
   */
  def countActive(): Int =
    withConnection { conn =>
      val stmt = conn.createStatement()
      val rs   = stmt.executeQuery("SELECT COUNT(*) FROM skills WHERE status = 'Active'")
      val count = if (rs.next()) rs.getInt(1) else 0
      rs.close()
      stmt.close()
      count
    }

  /**
   * Runs on the caller's connection right after the row write. Trigger conditions are joined with
   * "; " and keywords with spaces, so the FTS tokenizer indexes plain words rather than the JSON
   * stored in skills.
   */
  private def syncFts(conn: Connection, skill: Skill): Unit =
    FtsIndex.replaceRow(
      conn,
      "skills",
      "skills_fts",
      skill.id,
      Seq(
        "name"               -> skill.name,
        "description"        -> skill.description,
        "guidance"           -> skill.guidance,
        "trigger_conditions" -> skill.triggerConditions.mkString("; "),
        "keywords"           -> skill.keywords.mkString(" ")
      )*
    )

  /**
   * Reads leniently: a JSON column that fails to decode becomes an empty list, or
   * extracted("unknown") for source. An unknown status falls back to Active, and an unreadable
   * scope falls back to Global. Columns added by migrations are wrapped in Try. created_at and
   * updated_at have no fallback, so a malformed timestamp makes the read throw.
   */
  private def mapRow(rs: ResultSet): Skill = {
    val modelTags = decode[List[ModelTag]](rs.getString("model_tags")).getOrElse(Nil)
    val source    = decode[KnowledgeSource](rs.getString("source")).getOrElse(KnowledgeSource.extracted("unknown"))
    Skill(
      id            = rs.getString("id"),
      version       = rs.getInt("version"),
      name          = rs.getString("name"),
      description   = rs.getString("description"),
      category      = rs.getString("category"),
      modelTags     = modelTags,
      source        = source,
      createdAt     = Instant.parse(rs.getString("created_at")),
      updatedAt     = Instant.parse(rs.getString("updated_at")),
      triggerConditions =
        decode[List[String]](rs.getString("trigger_conditions")).getOrElse(Nil),
      keywords = Try {
        // The surrounding Try also covers the case where reading the keywords column itself
        // throws.
        decode[List[String]](rs.getString("keywords")).getOrElse(Nil)
      }.getOrElse(Nil),
      requiredInstruments =
        decode[List[String]](rs.getString("required_instruments")).getOrElse(Nil),
      embedding      = Option(rs.getBytes("embedding")).map(decodeEmbedding),
      embeddingModel = Try(Option(rs.getString("embedding_model"))).getOrElse(None),
      guidance       = rs.getString("guidance"),
      examples       = decode[List[SkillExample]](rs.getString("examples")).getOrElse(Nil),
      effectivenessScore = rs.getFloat("effectiveness_score"),
      status = KnowledgeStatus.values
        .find(_.toString == rs.getString("status"))
        .getOrElse(KnowledgeStatus.Active),
      supersededBy = Option(rs.getString("superseded_by")),
      scope        = Try(KnowledgeScope.resolveScope(rs.getString("scope"), Option(rs.getString("scope_id"))))
        .getOrElse(KnowledgeScope.Global),
      usageCount     = Try(rs.getInt("usage_count")).getOrElse(0),
      lastUsed       = Try(Option(rs.getString("last_used")).map(Instant.parse)).getOrElse(None),
      sourceActivityId = Try(Option(rs.getString("source_activity_id"))).getOrElse(None),
      sourceLanguage   = Try(Option(rs.getString("source_language"))).getOrElse(None)
    )
  }

  /**
   * INSERT OR REPLACE removes any existing row with this id and inserts a new one, so the rowid
   * that skills_fts joins on may change. Values are bound by position 1 to 25 in the order of the
   * column list.
   */
  private def upsert(skill: Skill): Unit =
    withConnection { conn =>
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO skills (
          id, version, name, description, category, model_tags, source,
          created_at, updated_at, trigger_conditions, required_instruments,
          embedding, guidance, examples, effectiveness_score, status, superseded_by,
          source_activity_id, keywords, embedding_model, usage_count, last_used,
          scope, scope_id, source_language
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, skill.id)
      stmt.setInt(2, skill.version)
      stmt.setString(3, skill.name)
      stmt.setString(4, skill.description)
      stmt.setString(5, skill.category)
      stmt.setString(6, skill.modelTags.asJson.noSpaces)
      stmt.setString(7, skill.source.asJson.noSpaces)
      stmt.setString(8, skill.createdAt.toString)
      stmt.setString(9, skill.updatedAt.toString)
      stmt.setString(10, skill.triggerConditions.asJson.noSpaces)
      stmt.setString(11, skill.requiredInstruments.asJson.noSpaces)
      // Without an embedding the column is set to SQL NULL, which mapRow reads back as None
      // through Option(getBytes).
      skill.embedding match {
        case Some(vec) => stmt.setBytes(12, encodeEmbedding(vec))
        case None      => stmt.setNull(12, java.sql.Types.BLOB)
      }
      stmt.setString(13, skill.guidance)
      stmt.setString(14, skill.examples.asJson.noSpaces)
      stmt.setFloat(15, skill.effectivenessScore)
      stmt.setString(16, skill.status.toString)
      skill.supersededBy match {
        case Some(s) => stmt.setString(17, s)
        case None    => stmt.setNull(17, java.sql.Types.VARCHAR)
      }
      skill.sourceActivityId match {
        case Some(a) => stmt.setString(18, a)
        case None    => stmt.setNull(18, java.sql.Types.VARCHAR)
      }
      stmt.setString(19, skill.keywords.asJson.noSpaces)
      skill.embeddingModel match {
        case Some(m) => stmt.setString(20, m)
        case None    => stmt.setNull(20, java.sql.Types.VARCHAR)
      }
      stmt.setInt(21, skill.usageCount)
      skill.lastUsed match {
        case Some(i) => stmt.setString(22, i.toString)
        case None    => stmt.setNull(22, java.sql.Types.VARCHAR)
      }
      // Scope is stored as (scope, scope_id).
      val (scopeName, scopeId) = KnowledgeScope.describeScope(skill.scope)
      stmt.setString(23, scopeName)
      scopeId match {
        case Some(id) => stmt.setString(24, id)
        case None     => stmt.setNull(24, java.sql.Types.VARCHAR)
      }
      skill.sourceLanguage match {
        case Some(l) => stmt.setString(25, l)
        case None    => stmt.setNull(25, java.sql.Types.VARCHAR)
      }
      stmt.executeUpdate()
      stmt.close()
      
      // Sync to FTS; failures are only logged
      try {
        // Only SQLException is caught; any other exception from the sync propagates and makes
        // trySave return a Failure.
        syncFts(conn, skill)
      } catch {
        case e: SQLException =>
          logger.debug("FTS sync failed for skill {}: {}", skill.id, e.getMessage)
      }
    }

  /**
   * The FTS entry is removed first, while the skills row for this id still exists; an exception
   * there propagates before the DELETE runs.
   */
  private def deleteById(id: String): Boolean =
    withConnection { conn =>
      // Remove from FTS index
      FtsIndex.deleteRowById(conn, "skills", "skills_fts", id)
      
      val pstmt = conn.prepareStatement("DELETE FROM skills WHERE id = ?")
      pstmt.setString(1, id)
      val deleted = pstmt.executeUpdate()
      pstmt.close()
      deleted > 0
    }

  /**
   * Uses the same field mapping as upsert, shifted down by one because id moves to placeholder 25
   * for the WHERE. Changing the row in place keeps its rowid, unlike upsert's REPLACE.
   */
  private def update(skill: Skill): Boolean =
    withConnection { conn =>
      val stmt = conn.prepareStatement("""
        UPDATE skills SET
          version = ?, name = ?, description = ?, category = ?, model_tags = ?, source = ?,
          created_at = ?, updated_at = ?, trigger_conditions = ?, required_instruments = ?,
          embedding = ?, guidance = ?, examples = ?, effectiveness_score = ?, status = ?, superseded_by = ?,
          source_activity_id = ?, keywords = ?, embedding_model = ?, usage_count = ?, last_used = ?,
          scope = ?, scope_id = ?, source_language = ?
        WHERE id = ?
      """)
      stmt.setInt(1, skill.version)
      stmt.setString(2, skill.name)
      stmt.setString(3, skill.description)
      stmt.setString(4, skill.category)
      stmt.setString(5, skill.modelTags.asJson.noSpaces)
      stmt.setString(6, skill.source.asJson.noSpaces)
      stmt.setString(7, skill.createdAt.toString)
      stmt.setString(8, skill.updatedAt.toString)
      stmt.setString(9, skill.triggerConditions.asJson.noSpaces)
      stmt.setString(10, skill.requiredInstruments.asJson.noSpaces)
      skill.embedding match {
        case Some(vec) => stmt.setBytes(11, encodeEmbedding(vec))
        case None      => stmt.setNull(11, java.sql.Types.BLOB)
      }
      stmt.setString(12, skill.guidance)
      stmt.setString(13, skill.examples.asJson.noSpaces)
      stmt.setFloat(14, skill.effectivenessScore)
      stmt.setString(15, skill.status.toString)
      skill.supersededBy match {
        case Some(s) => stmt.setString(16, s)
        case None    => stmt.setNull(16, java.sql.Types.VARCHAR)
      }
      skill.sourceActivityId match {
        case Some(a) => stmt.setString(17, a)
        case None    => stmt.setNull(17, java.sql.Types.VARCHAR)
      }
      stmt.setString(18, skill.keywords.asJson.noSpaces)
      skill.embeddingModel match {
        case Some(m) => stmt.setString(19, m)
        case None    => stmt.setNull(19, java.sql.Types.VARCHAR)
      }
      stmt.setInt(20, skill.usageCount)
      skill.lastUsed match {
        case Some(i) => stmt.setString(21, i.toString)
        case None    => stmt.setNull(21, java.sql.Types.VARCHAR)
      }
      // Scope is stored as (scope, scope_id).
      val (scopeName, scopeId) = KnowledgeScope.describeScope(skill.scope)
      stmt.setString(22, scopeName)
      scopeId match {
        case Some(id) => stmt.setString(23, id)
        case None     => stmt.setNull(23, java.sql.Types.VARCHAR)
      }
      skill.sourceLanguage match {
        case Some(l) => stmt.setString(24, l)
        case None    => stmt.setNull(24, java.sql.Types.VARCHAR)
      }
      stmt.setString(25, skill.id)
      val updated = stmt.executeUpdate()
      stmt.close()
      
      // Sync to FTS if the row was updated; failures are only logged
      if (updated > 0) {
        try {
          syncFts(conn, skill)
        } catch {
          case e: SQLException =>
            logger.debug("FTS sync failed for skill {}: {}", skill.id, e.getMessage)
        }
      }
      
      updated > 0
    }
}
