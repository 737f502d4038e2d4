/*
 * Stores knowledge entities and their statements in SQL tables, with a contentless FTS5 table for
 * ranked text search over them. initSchema must run before any other method; it creates or
 * migrates the tables. Every public method borrows a connection through withConnection. Writes go
 * through upsertEntity or tryUpdateEntity, which write the entity row, then its FTS row, then
 * replace its statement rows. Reads build entities in mapEntity with statements left empty, then
 * fill them from loadStatements on the same connection.
 */
package unnamed

import io.circe.parser.decode
import io.circe.syntax.*
import java.sql.{Connection, ResultSet}
import java.time.Instant
import com.typesafe.scalalogging.LazyLogging

/**
 * pool comes from the constructor and is what withConnection draws connections from; the class
 * keeps no other state, so calls share only the database.
 */
class KnowledgeEntityRepository(protected val pool: DatabasePool) extends LazyLogging with DatabaseAccess {

  /**
   * Returns the same pool passed to the constructor, so other code can reach the same database.
   */
  def getPool: DatabasePool = pool

  /**
   * Safe to call more than once: every table and index uses IF NOT EXISTS, and the column
   * additions go through FtsIndex.executeIgnoreDuplicateColumn instead of a bare execute.
   */
  def initSchema(): Unit = withConnection { connection =>
    val stmt = connection.createStatement()

    stmt.execute(
      """
        CREATE TABLE IF NOT EXISTS knowledge_entities (
          id TEXT PRIMARY KEY,
          version INTEGER NOT NULL,
          entity_type TEXT NOT NULL,
          name TEXT NOT NULL,
          aliases TEXT NOT NULL,
          embedding BLOB,
          embedding_model TEXT,
          source TEXT NOT NULL,
          scope TEXT NOT NULL DEFAULT 'global',
          scope_id TEXT,
          confidence REAL NOT NULL DEFAULT 0.0,
          status TEXT NOT NULL DEFAULT 'Active',
          superseded_by TEXT,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          usage_count INTEGER NOT NULL DEFAULT 0,
          last_used TEXT,
          source_activity_id TEXT
        )
      """)

    stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_type ON knowledge_entities(entity_type)")
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_status ON knowledge_entities(status)")
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_scope ON knowledge_entities(scope, scope_id)")
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_entities_name ON knowledge_entities(name)")

    // source_activity_id is already in the CREATE TABLE above, so this ALTER only matters for a
    // table created without that column.
    FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE knowledge_entities ADD COLUMN source_activity_id TEXT")

    // Created after the ALTER so the indexed column exists even on an older table.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_entities_activity ON knowledge_entities(source_activity_id)")

    // source_language is not in the CREATE TABLE at all, so every table gets this column only
    // through this ALTER; the write and read code below depends on it.
    FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE knowledge_entities ADD COLUMN source_language TEXT")

    stmt.execute(
      """
        CREATE TABLE IF NOT EXISTS knowledge_statements (
          id TEXT PRIMARY KEY,
          entity_id TEXT NOT NULL,
          predicate TEXT NOT NULL,
          value TEXT NOT NULL,
          confidence REAL NOT NULL DEFAULT 0.0,
          source TEXT NOT NULL,
          validated_at TEXT,
          FOREIGN KEY (entity_id) REFERENCES knowledge_entities(id) ON DELETE CASCADE
        )
      """)

    stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_statements_entity ON knowledge_statements(entity_id)")
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_statements_predicate ON knowledge_statements(predicate)")

    // CREATE IF NOT EXISTS leaves an existing entities_fts untouched even if it lacks
    // statements_text. The LIMIT 0 probe then throws, and the catch drops and rebuilds the table
    // with the four columns.
    try
      stmt.execute(
        """
          CREATE VIRTUAL TABLE IF NOT EXISTS entities_fts USING fts5(
            name, aliases, entity_type, statements_text,
            content='', content_rowid='rowid'
          )
        """
      )
      stmt.executeQuery("SELECT statements_text FROM entities_fts LIMIT 0").close()
    catch
      // Rebuilding the table discards its index rows. An entity is indexed again only when
      // upsertEntity or tryUpdateEntity next writes it.
      case _: java.sql.SQLException =>
        try
          stmt.execute("DROP TABLE IF EXISTS entities_fts")
          stmt.execute(
            """
              CREATE VIRTUAL TABLE entities_fts USING fts5(
                name, aliases, entity_type, statements_text,
                content='', content_rowid='rowid'
              )
            """
          )
          logger.debug("Migrated entities_fts to include statements_text column")
        catch
          // A second failure, for example when FTS5 is unavailable, is only logged at debug level.
          // Schema setup goes on, and searchIds later returns empty lists.
          case e1: java.sql.SQLException =>
            logger.debug("FTS5 table entities_fts migration failed: {}", e1.getMessage)

    stmt.close()
  }

  /**
   * Inserts the entity or replaces the row with the same id, and returns Failure instead of
   * throwing on any error. The confidence column is not in the column list, so a written row takes
   * the 0.0 default.
   */
  def upsertEntity(entity: KnowledgeEntity): scala.util.Try[Unit] =
    scala.util.Try {
      withConnection { connection =>
        // describeScope splits the scope into the scope column's text and an optional scope_id.
        // None is stored as SQL NULL.
        val (scopeName, scopeId) = KnowledgeScope.describeScope(entity.scope)
        val stmt = connection.prepareStatement(
          """
        INSERT OR REPLACE INTO knowledge_entities (
          id, version, entity_type, name, aliases, embedding, embedding_model,
          source, scope, scope_id, status, superseded_by,
          created_at, updated_at, usage_count, last_used, source_activity_id, source_language
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
        stmt.setString(1, entity.id)
        stmt.setInt(2, entity.version)
        stmt.setString(3, EntityType.toLabel(entity.entityType))
        stmt.setString(4, entity.name)
        // Aliases are stored as a compact JSON array, for example List("ML", "machine learning")
        // becomes ["ML","machine learning"]. mapEntity decodes the same form.
        stmt.setString(5, entity.aliases.asJson.noSpaces)
        entity.embedding match
          case Some(vector) => stmt.setBytes(6, encodeEmbedding(vector))
          case None => stmt.setNull(6, java.sql.Types.BLOB)
        entity.embeddingModel match
          case Some(m) => stmt.setString(7, m)
          case None => stmt.setNull(7, java.sql.Types.VARCHAR)
        stmt.setString(8, entity.source.asJson.noSpaces)
        stmt.setString(9, scopeName)
        scopeId match
          case Some(v) => stmt.setString(10, v)
          case None => stmt.setNull(10, java.sql.Types.VARCHAR)
        stmt.setString(11, entity.status.toString)
        entity.supersededBy match
          case Some(v) => stmt.setString(12, v)
          case None => stmt.setNull(12, java.sql.Types.VARCHAR)
        stmt.setString(13, entity.createdAt.toString)
        stmt.setString(14, entity.updatedAt.toString)
        stmt.setInt(15, entity.usageCount)
        entity.lastUsed match
          case Some(v) => stmt.setString(16, v.toString)
          case None => stmt.setNull(16, java.sql.Types.VARCHAR)
        entity.sourceActivityId match
          case Some(v) => stmt.setString(17, v)
          case None => stmt.setNull(17, java.sql.Types.VARCHAR)
        entity.sourceLanguage match
          case Some(v) => stmt.setString(18, v)
          case None => stmt.setNull(18, java.sql.Types.VARCHAR)
        stmt.executeUpdate()
        stmt.close()

        // Runs after the entity row is written because searchIds joins FTS rows to entity rows by
        // rowid. A sync failure is logged and does not fail the upsert.
        try
          syncFtsIndex(connection, entity)
        catch
          case e: java.sql.SQLException =>
            logger.debug("FTS sync failed for entity {}: {}", entity.id, e.getMessage)

        // Statements are replaced wholesale: all old rows for this id are deleted, then the
        // current list is inserted. An entity with no statements ends with none stored.
        val del = connection.prepareStatement("DELETE FROM knowledge_statements WHERE entity_id = ?")
        del.setString(1, entity.id)
        del.executeUpdate()
        del.close()

        if (entity.statements.nonEmpty) then
          val ins = connection.prepareStatement(
            """
          INSERT INTO knowledge_statements (id, entity_id, predicate, value, source, validated_at)
          VALUES (?, ?, ?, ?, ?, ?)
        """)
          // Statement confidence is not bound either, so each stored statement takes the 0.0
          // default. The ORDER BY confidence in loadStatements then sees equal values for rows
          // written here.
          entity.statements.foreach(st =>
            ins.setString(1, st.id)
            ins.setString(2, entity.id)
            ins.setString(3, st.predicate)
            ins.setString(4, st.value)
            ins.setString(5, st.source.toString)
            st.validatedAt match
              case Some(v) => ins.setString(6, v.toString)
              case None => ins.setNull(6, java.sql.Types.VARCHAR)
            ins.addBatch())
          ins.executeBatch()
          ins.close()
      }
    }

  /**
   * Returns None when no row has this id. Otherwise the mapped entity is rebuilt with statements
   * from loadStatements.
   */
  def findById(id: String): Option[KnowledgeEntity] =
    withConnection { connection =>
      val stmt = connection.prepareStatement(
        "SELECT * FROM knowledge_entities WHERE id = ?"
      )
      stmt.setString(1, id)
      val rs = stmt.executeQuery()

      val result = if (rs.next()) {
                     val entity = mapEntity(rs)
                     val statements = loadStatements(connection, entity.id)
                     Some(KnowledgeEntity(
                       entity.id,
                       entity.version,
                       entity.entityType,
                       entity.name,
                       entity.aliases,
                       statements,
                       entity.embedding,
                       entity.embeddingModel,
                       entity.source,
                       entity.scope,
                       entity.status,
                       entity.supersededBy,
                       entity.createdAt,
                       entity.updatedAt,
                       entity.usageCount,
                       entity.lastUsed,
                       entity.sourceActivityId,
                       entity.sourceLanguage,
                     ))
                   } else
                     None

      rs.close()
      stmt.close()
      result
    }

  /**
   * Returns one page of entities, newest updated_at first, plus the total number of rows matching
   * the filters, ignoring limit and offset. Each returned entity costs one more query for its
   * statements.
   */
  def listEntities(
      status: Option[KnowledgeStatus],
      entityType: Option[EntityType],
      limit: Int,
      offset: Int,
  ): (List[KnowledgeEntity], Int) =
    withConnection { connection =>
      // Each filter that is present adds one clause and one placeholder. With both present the
      // text is "WHERE status = ? AND entity_type = ?"; with neither it is empty and every row is
      // counted.
      val whereClauses = List(
        status.map(_ => "status = ?"),
        entityType.map(_ => "entity_type = ?"),
      ).flatten
      val whereStr     =
        if (whereClauses.nonEmpty) then "WHERE " + whereClauses.mkString(" AND ")
        else ""

      val countStmt = connection.prepareStatement(
        s"SELECT COUNT(*) FROM knowledge_entities $whereStr"
      )
      var idx       = 1

      // Placeholders are bound in the same order the clauses were listed, status then entity type.
      // idx ends one past the last filter placeholder.
      status.foreach { st =>
        countStmt.setString(idx, st.toString)
        idx += 1
      }
      entityType.foreach { et =>
        countStmt.setString(idx, EntityType.toLabel(et))
        idx += 1
      }

      val countRs = countStmt.executeQuery()
      val total   = if (countRs.next()) countRs.getInt(1) else 0
      countRs.close()
      countStmt.close()

      val stmt = connection.prepareStatement(
        s"SELECT * FROM knowledge_entities $whereStr ORDER BY updated_at DESC LIMIT ? OFFSET ?"
      )
      // Reset because the page query repeats the filter placeholders from position 1. With both
      // filters set, limit binds at 3 and offset at 4; with none, at 1 and 2.
      idx = 1

      status.foreach { st =>
        stmt.setString(idx, st.toString)
        idx += 1
      }
      entityType.foreach { et =>
        stmt.setString(idx, EntityType.toLabel(et))
        idx += 1
      }
      stmt.setInt(idx, limit)
      stmt.setInt(idx + 1, offset)

      val rs = stmt.executeQuery()

      val results = Iterator
        .continually(rs)
        .takeWhile(_.next())
        .map { r =>
          val entity     = mapEntity(r)
          val statements = loadStatements(connection, entity.id)
          KnowledgeEntity(
            entity.id,
            entity.version,
            entity.entityType,
            entity.name,
            entity.aliases,
            statements,
            entity.embedding,
            entity.embeddingModel,
            entity.source,
            entity.scope,
            entity.status,
            entity.supersededBy,
            entity.createdAt,
            entity.updatedAt,
            entity.usageCount,
            entity.lastUsed,
            entity.sourceActivityId,
            entity.sourceLanguage,
          )
        }
        .toList

      rs.close()
      stmt.close()

      (results, total)
    }

  /**
   * Returns Success(true) when a row was deleted and Success(false) for an unknown id. Any SQL
   * error becomes Failure.
   */
  def tryDeleteEntity(id: String): scala.util.Try[Boolean] =
    scala.util.Try {
      withConnection { connection =>
        // The FTS row is removed first, while the entity row is still in knowledge_entities, whose
        // name is passed to the helper. Statement rows are not deleted here; their removal rests
        // on the ON DELETE CASCADE foreign key.
        FtsIndex.deleteRowById(connection, "knowledge_entities", "entities_fts", id)
        val stmt = connection.prepareStatement(
          "DELETE FROM knowledge_entities WHERE id = ?"
        )
        stmt.setString(1, id)
        val deleted = stmt.executeUpdate()
        stmt.close()
        deleted > 0
      }
    }

  /**
   * Unlike upsertEntity, this never inserts. An unknown id updates nothing and returns
   * Success(false). The row keeps its rowid and its confidence column, since neither is in the SET
   * list.
   */
  def tryUpdateEntity(entity: KnowledgeEntity): scala.util.Try[Boolean] =
    scala.util.Try {
      withConnection { connection =>
        val (scopeName, scopeId) = KnowledgeScope.describeScope(entity.scope)
        val stmt = connection.prepareStatement(
          """
        UPDATE knowledge_entities SET
          version = ?, entity_type = ?, name = ?, aliases = ?, embedding = ?, embedding_model = ?,
          source = ?, scope = ?, scope_id = ?, status = ?, superseded_by = ?,
          created_at = ?, updated_at = ?, usage_count = ?, last_used = ?, source_activity_id = ?, source_language = ?
        WHERE id = ?
      """)
        stmt.setInt(1, entity.version)
        stmt.setString(2, EntityType.toLabel(entity.entityType))
        stmt.setString(3, entity.name)
        stmt.setString(4, entity.aliases.asJson.noSpaces)
        entity.embedding match
          case Some(vector) => stmt.setBytes(5, encodeEmbedding(vector))
          case None => stmt.setNull(5, java.sql.Types.BLOB)
        entity.embeddingModel match
          case Some(m) => stmt.setString(6, m)
          case None => stmt.setNull(6, java.sql.Types.VARCHAR)
        stmt.setString(7, entity.source.asJson.noSpaces)
        stmt.setString(8, scopeName)
        scopeId match
          case Some(v) => stmt.setString(9, v)
          case None => stmt.setNull(9, java.sql.Types.VARCHAR)
        stmt.setString(10, entity.status.toString)
        entity.supersededBy match
          case Some(v) => stmt.setString(11, v)
          case None => stmt.setNull(11, java.sql.Types.VARCHAR)
        stmt.setString(12, entity.createdAt.toString)
        stmt.setString(13, entity.updatedAt.toString)
        stmt.setInt(14, entity.usageCount)
        entity.lastUsed match
          case Some(v) => stmt.setString(15, v.toString)
          case None => stmt.setNull(15, java.sql.Types.VARCHAR)
        entity.sourceActivityId match
          case Some(v) => stmt.setString(16, v)
          case None => stmt.setNull(16, java.sql.Types.VARCHAR)
        entity.sourceLanguage match
          case Some(v) => stmt.setString(17, v)
          case None => stmt.setNull(17, java.sql.Types.VARCHAR)
        // The id is the WHERE placeholder, so it binds last at 18, after the seventeen SET values.
        stmt.setString(18, entity.id)
        val updated = stmt.executeUpdate()
        stmt.close()

        // FTS sync and statement replacement run only when a row was actually updated, so an
        // unknown id leaves no FTS or statement rows behind.
        if (updated > 0) then
          try
            syncFtsIndex(connection, entity)
          catch
            case e: java.sql.SQLException =>
              logger.debug("FTS sync failed for entity {}: {}", entity.id, e.getMessage)

          val del = connection.prepareStatement("DELETE FROM knowledge_statements WHERE entity_id = ?")
          del.setString(1, entity.id)
          del.executeUpdate()
          del.close()

          if (entity.statements.nonEmpty) then
            val ins = connection.prepareStatement(
              """
            INSERT INTO knowledge_statements (id, entity_id, predicate, value, source, validated_at)
            VALUES (?, ?, ?, ?, ?, ?)
          """)
            entity.statements.foreach(st =>
              ins.setString(1, st.id)
              ins.setString(2, entity.id)
              ins.setString(3, st.predicate)
              ins.setString(4, st.value)
              ins.setString(5, st.source.toString)
              st.validatedAt match
                case Some(v) => ins.setString(6, v.toString)
                case None => ins.setNull(6, java.sql.Types.VARCHAR)
              ins.addBatch())
            ins.executeBatch()
            ins.close()

        updated > 0
      }
    }

  /**
   * The match ignores case by lowering both sides, so "Paris" finds "paris", and only entities
   * whose status is 'Active' qualify. With several matches, LIMIT 1 without ORDER BY returns
   * whichever row the database yields first.
   */
  def findActiveByName(name: String): Option[KnowledgeEntity] =
    withConnection { connection =>
      val stmt = connection.prepareStatement(
        "SELECT * FROM knowledge_entities WHERE LOWER(name) = LOWER(?) AND status = 'Active' LIMIT 1"
      )
      stmt.setString(1, name)
      val rs = stmt.executeQuery()

      val result = if (rs.next()) {
                     val entity = mapEntity(rs)
                     val statements = loadStatements(connection, entity.id)
                     Some(KnowledgeEntity(
                       entity.id,
                       entity.version,
                       entity.entityType,
                       entity.name,
                       entity.aliases,
                       statements,
                       entity.embedding,
                       entity.embeddingModel,
                       entity.source,
                       entity.scope,
                       entity.status,
                       entity.supersededBy,
                       entity.createdAt,
                       entity.updatedAt,
                       entity.usageCount,
                       entity.lastUsed,
                       entity.sourceActivityId,
                       entity.sourceLanguage,
                     ))
                   } else
                     None

      rs.close()
      stmt.close()
      result
    }

  /** Find entities with a given source activity ID. */
  def findBySourceActivityId(activityId: String): List[KnowledgeEntity] =
    // Returns every entity from the given activity, each with its statements loaded, and an empty
    // list when none match.
    withConnection { connection =>
      val stmt = connection.prepareStatement(
        "SELECT * FROM knowledge_entities WHERE source_activity_id = ?"
      )
      stmt.setString(1, activityId)
      val rs = stmt.executeQuery()
      val results = Iterator
        .continually(rs)
        .takeWhile(_.next())
        .map { r =>
          val entity = mapEntity(r)
          entity.copy(statements = loadStatements(connection, entity.id))
        }
        .toList
      rs.close()
      stmt.close()
      results
    }

  /**
   * Returns entity ids with relevance scores, best first, for Active entities only. A blank query
   * returns an empty list without opening a connection.
   */
  def searchIds(query: String, limit: Int): List[(String, Double)] =
    if (query.isBlank) then
      List.empty
    else
      withConnection { connection =>
        // toFtsQuery turns the raw text into the string passed to MATCH; this method does not
        // check that string itself.
        val ftsQuery = toFtsQuery(query)
        var stmt: java.sql.PreparedStatement = null
        try
          // bm25 weights follow the FTS column order: name 10.0, aliases 5.0, entity_type 1.0,
          // statements_text 3.0. A hit in the name counts most. ORDER BY score ascending puts the
          // best match first.
          stmt = connection.prepareStatement(
            """
            SELECT e.id, bm25(entities_fts, 10.0, 5.0, 1.0, 3.0) as score
            FROM entities_fts 
            JOIN knowledge_entities e ON entities_fts.rowid = e.rowid
            WHERE entities_fts MATCH ?
            AND e.status = 'Active'
            ORDER BY score
            LIMIT ?
          """
          )
          stmt.setString(1, ftsQuery)
          stmt.setInt(2, limit)
          val rs      = stmt.executeQuery()
          // Appending keeps the ascending SQL order. After negation, a bm25 of -7.2 is reported as
          // 7.2 and still comes first.
          var results = List.empty[(String, Double)]
          while rs.next() do
            val id    = rs.getString("id")
            val score = rs.getDouble("score")
            results :+= ((id, -score)) // Negate: FTS5 BM25 returns lower=better, we want higher=better
          rs.close()
          results
        catch
          // A missing FTS table, a malformed MATCH expression or any other SQL error gives an
          // empty list instead of an exception.
          case e: java.sql.SQLException =>
            logger.debug("FTS5 entity search failed (table may not exist): {}", e.getMessage)
            List.empty
        finally if stmt != null then stmt.close()
      }

  /**
   * Compares status against the literal 'Active', the same spelling as the column default in
   * initSchema.
   */
  def countActive(): Int =
    withConnection { connection =>
      val stmt = connection.createStatement()
      val rs   = stmt.executeQuery(
        "SELECT COUNT(*) FROM knowledge_entities WHERE status = 'Active'"
      )
      val n    = if (rs.next()) rs.getInt(1) else 0
      rs.close()
      stmt.close()
      n
    }

  /**
   * Uses the caller's connection and leaves it open; only this method's statement and result set
   * are closed.
   */
  private def loadStatements(
      connection: Connection,
      entityId: String,
  ): List[KnowledgeStatement] = {
    val stmt = connection.prepareStatement(
      "SELECT * FROM knowledge_statements WHERE entity_id = ? ORDER BY confidence DESC"
    )
    stmt.setString(1, entityId)
    val rs      = stmt.executeQuery()
    val results = Iterator
      .continually(rs)
      .takeWhile(_.next())
      .map { r =>
        KnowledgeStatement(
          id = r.getString("id"),
          predicate = r.getString("predicate"),
          value = r.getString("value"),
          source =
            StatementSource.values
              .find(_.toString == r.getString("source"))
              .getOrElse(StatementSource.Extracted),
          validatedAt = Option(r.getString("validated_at")).map(Instant.parse),
        )
      }
      .toList
    rs.close()
    stmt.close()
    results
  }
  /**
   * Builds the statements_text column as "predicate: value" pairs joined by "; ". For example, two
   * statements (born_in, Paris) and (field, physics) give "born_in: Paris; field: physics".
   * Aliases are joined with spaces.
   */
  private def syncFtsIndex(connection: Connection, entity: KnowledgeEntity): Unit =
    val statementsText = entity.statements.map(st => s"${st.predicate}: ${st.value}").mkString("; ")
    FtsIndex.replaceRow(
      connection,
      "knowledge_entities",
      "entities_fts",
      entity.id,
      "name"            -> entity.name,
      "aliases"         -> entity.aliases.mkString(" "),
      "entity_type"     -> EntityType.toLabel(entity.entityType),
      "statements_text" -> statementsText,
    )

  /**
   * Maps the current row only and does not move the cursor. statements is always empty here; each
   * caller fills it from loadStatements.
   */
  private def mapEntity(rs: ResultSet): KnowledgeEntity =
    val id                 = rs.getString("id")
    val version            = rs.getInt("version")
    // Lenient fallbacks keep one bad row from failing a read. An unknown type becomes Concept,
    // unreadable aliases JSON an empty list, unreadable source JSON
    // KnowledgeSource.extracted("unknown"), and an unknown status Active.
    val entityType         = EntityType.parseOption(rs.getString("entity_type")).getOrElse(EntityType.Concept)
    val name               = rs.getString("name")
    val aliases =
      decode[List[String]](rs.getString("aliases")).getOrElse(List.empty)
    val statements         = List.empty[KnowledgeStatement]
    val embedding          = Option(rs.getBytes("embedding")).map(decodeEmbedding)
    val embeddingModel     = Option(rs.getString("embedding_model"))
    val source             =
      decode[KnowledgeSource](rs.getString("source")).getOrElse(KnowledgeSource.extracted("unknown"))
    val scope              = KnowledgeScope.resolveScope(rs.getString("scope"), Option(rs.getString("scope_id")))
    val status             =
      KnowledgeStatus.values.find(_.toString == rs.getString("status")).getOrElse(KnowledgeStatus.Active)
    val supersededBy       = Option(rs.getString("superseded_by"))
    // The timestamps have no fallback: a malformed created_at or updated_at makes Instant.parse
    // throw and fails the whole read.
    val createdAt          = Instant.parse(rs.getString("created_at"))
    val updatedAt          = Instant.parse(rs.getString("updated_at"))
    // Wrapped in Try so a failing getInt yields 0 instead of an exception.
    val usageCount         = scala.util.Try(rs.getInt("usage_count")).getOrElse(0)
    val lastUsed           = Option(rs.getString("last_used")).map(Instant.parse)
    // Try turns a failing read of these later-added columns into None, the same result as SQL
    // NULL.
    val sourceActivityId   = scala.util.Try(Option(rs.getString("source_activity_id"))).getOrElse(None)
    val sourceLanguage   = scala.util.Try(Option(rs.getString("source_language"))).getOrElse(None)

    KnowledgeEntity(
      id = id,
      version = version,
      entityType = entityType,
      name = name,
      aliases = aliases,
      statements = statements,
      embedding = embedding,
      embeddingModel = embeddingModel,
      source = source,
      scope = scope,
      status = status,
      supersededBy = supersededBy,
      createdAt = createdAt,
      updatedAt = updatedAt,
      usageCount = usageCount,
      lastUsed = lastUsed,
      sourceActivityId = sourceActivityId,
      sourceLanguage = sourceLanguage,
    )

}
