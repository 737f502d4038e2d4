/*
 * Stores documents attached to knowledge entities in an SQL table, with an FTS5 full-text index
 * over their title, summary and instrument. createSchema must run before the other methods, since
 * they read the tables it creates. tryUpsert writes the row, turning embeddings into bytes through
 * the DatabaseAccess helpers, and then copies the searchable fields into entity_docs_fts.
 * searchScoredIds ranks documents through that index. The other finders read the base table and
 * rebuild EntityDocument values through mapRow. Each method borrows its own connection from pool.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.sql.{ResultSet, SQLException}
import java.time.Instant
import scala.util.Try

/** Store for documents attached to knowledge entities. */
class EntityDocumentStore(protected val pool: DatabasePool) extends LazyLogging with DatabaseAccess:

  /**
   * Each statement is guarded by IF NOT EXISTS, by the duplicate-column helper or by a catch, so
   * this can be called on every start-up.
   */
  def createSchema(): Unit =
    withConnection { connection =>
      val stmt = connection.createStatement()

      // Documents are declared to cascade with their owning knowledge_entities row, so that table
      // must exist before rows are inserted here.
      stmt.execute("""
        CREATE TABLE IF NOT EXISTS entity_documents (
          id TEXT PRIMARY KEY,
          entity_id TEXT NOT NULL,
          title TEXT NOT NULL,
          summary TEXT NOT NULL,
          content TEXT,
          size_bytes INTEGER NOT NULL,
          content_type TEXT NOT NULL,
          instrument TEXT NOT NULL,
          source_activity_id TEXT NOT NULL,
          source_action_index INTEGER NOT NULL,
          embedding BLOB,
          embedding_model TEXT,
          created_at TEXT NOT NULL,
          FOREIGN KEY (entity_id) REFERENCES knowledge_entities(id) ON DELETE CASCADE
        )
      """)

      // Supports the entity_id filters in listByEntity and listByEntityIds.
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_entity_docs_entity ON entity_documents(entity_id)")
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_entity_docs_activity ON entity_documents(source_activity_id)")

      // Migration: add the source_conversation_id column
      FtsIndex.executeIgnoreDuplicateColumn(stmt, "ALTER TABLE entity_documents ADD COLUMN source_conversation_id TEXT")

      // This is an external-content FTS5 table: it reads text from entity_documents by rowid and
      // keeps no copy of its own. Its rows therefore only change when tryUpsert syncs them
      // explicitly. If creation fails, the error is only logged, and searchScoredIds later returns
      // empty lists.
      try
        stmt.execute("""
          CREATE VIRTUAL TABLE IF NOT EXISTS entity_docs_fts USING fts5(
            title, summary, instrument,
            content='entity_documents', content_rowid='rowid'
          )
        """)
      catch
        case e: SQLException =>
          logger.debug(s"FTS5 table entity_docs_fts already exists or not supported: ${e.getMessage}")

      stmt.close()
    }

  /**
   * Any exception from the main insert becomes a Failure. A failed FTS sync is only logged, so the
   * result is still Success even though the document may then be missing from search. Because of
   * INSERT OR REPLACE, an existing id has its whole row replaced.
   */
  def tryUpsert(document: EntityDocument): Try[Unit] =
    Try {
      withConnection { connection =>
        val stmt = connection.prepareStatement("""
        INSERT OR REPLACE INTO entity_documents (
          id, entity_id, title, summary, content, size_bytes, content_type,
          instrument, source_activity_id, source_action_index, source_conversation_id,
          embedding, embedding_model, created_at
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)

        stmt.setString(1, document.id)
        stmt.setString(2, document.entityId)
        stmt.setString(3, document.title)
        stmt.setString(4, document.summary)
        document.content match
          case Some(c) => stmt.setString(5, c)
          case None => stmt.setNull(5, java.sql.Types.VARCHAR)
        stmt.setLong(6, document.sizeBytes)
        stmt.setString(7, document.contentType)
        stmt.setString(8, document.instrument)
        stmt.setString(9, document.sourceActivityId)
        stmt.setInt(10, document.sourceActionIndex)

        document.sourceConversationId match
          case Some(c) => stmt.setString(11, c)
          case None => stmt.setNull(11, java.sql.Types.VARCHAR)

        document.embedding match
          case Some(v) => stmt.setBytes(12, encodeEmbedding(v))
          case None => stmt.setNull(12, java.sql.Types.BLOB)

        document.embeddingModel match
          case Some(m) => stmt.setString(13, m)
          case None => stmt.setNull(13, java.sql.Types.VARCHAR)

        // Stored as Instant text so that mapRow can read it back with Instant.parse.
        stmt.setString(14, document.createdAt.toString)

        stmt.executeUpdate()
        stmt.close()

        // This runs after executeUpdate so that the base row for document.id already exists when
        // the index entry is replaced.
        try
          FtsIndex.replaceRow(
            connection, "entity_documents", "entity_docs_fts", document.id,
            "title" -> document.title,
            "summary" -> document.summary,
            "instrument" -> document.instrument
          )
        catch
          case e: SQLException =>
            logger.debug(s"FTS sync failed for entity document ${document.id}: ${e.getMessage}")
      }
    }

  def findById(id: String): Option[EntityDocument] =
    withConnection { connection =>
      val stmt = connection.prepareStatement("SELECT * FROM entity_documents WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      val result = if rs.next() then Some(mapRow(rs)) else None
      rs.close()
      stmt.close()
      result
    }

  /** List document hints for an entity (lightweight, without full content). */
  def listByEntity(entityId: String): List[EntityDocumentHint] =
    withConnection { connection =>
      val stmt = connection.prepareStatement(
        "SELECT id, title, summary, instrument, size_bytes FROM entity_documents WHERE entity_id = ? ORDER BY created_at DESC"
      )
      stmt.setString(1, entityId)
      val rs = stmt.executeQuery()

      // Each takeWhile step advances the cursor and map reads the current row. The toList call is
      // needed so that every row is read before rs is closed below.
      val result = Iterator.continually(rs)
        .takeWhile(_.next())
        .map { rs =>
          EntityDocumentHint(
            id = rs.getString("id"),
            title = rs.getString("title"),
            summary = rs.getString("summary"),
            instrument = rs.getString("instrument"),
            sizeBytes = rs.getLong("size_bytes")
          )
        }
        .toList

      rs.close()
      stmt.close()
      result
    }

  /** Batch list document hints for multiple entities in a single query. */
  def listByEntityIds(entityIds: List[String]): Map[String, List[EntityDocumentHint]] =
    // An empty IN () list is not valid SQL, so an empty input returns early without a query.
    if entityIds.isEmpty then return Map.empty

    withConnection { connection =>
      // Builds one placeholder per id; for example, three ids give "?,?,?", which are bound to
      // parameters 1 to 3.
      val placeholders = entityIds.map(_ => "?").mkString(",")
      val stmt = connection.prepareStatement(
        s"SELECT id, entity_id, title, summary, instrument, size_bytes FROM entity_documents WHERE entity_id IN ($placeholders) ORDER BY created_at DESC"
      )
      entityIds.zipWithIndex.foreach { case (id, idx) => stmt.setString(idx + 1, id) }

      val rs = stmt.executeQuery()
      val all = Iterator.continually(rs)
        .takeWhile(_.next())
        .map { rs =>
          val entityId = rs.getString("entity_id")
          val hint = EntityDocumentHint(
            id = rs.getString("id"),
            title = rs.getString("title"),
            summary = rs.getString("summary"),
            instrument = rs.getString("instrument"),
            sizeBytes = rs.getLong("size_bytes")
          )
          entityId -> hint
        }
        .toList

      rs.close()
      stmt.close()
      // groupBy keeps the newest-first order within each entity's list. Entities with no documents
      // have no key in the result.
      all.groupBy(_._1).view.mapValues(_.map(_._2)).toMap
    }

  /** FTS search returning (docId, score) pairs */
  def searchScoredIds(query: String, limit: Int): List[(String, Double)] =
    // A blank query returns an empty list without opening a connection.
    if query.isBlank then return List.empty

    withConnection { connection =>
      val ftsQuery = toFtsQuery(query)
      // The bm25 weights 5, 3 and 1 apply to title, summary and instrument, in the column order of
      // entity_docs_fts. bm25 gives lower values to better matches, so ascending order puts the
      // best match first.
      val stmt = connection.prepareStatement("""
          SELECT ed.id, bm25(entity_docs_fts, 5.0, 3.0, 1.0) as score
          FROM entity_docs_fts
          JOIN entity_documents ed ON entity_docs_fts.rowid = ed.rowid
          WHERE entity_docs_fts MATCH ?
          ORDER BY score
          LIMIT ?
        """)
      stmt.setString(1, ftsQuery)
      stmt.setInt(2, limit)

      try
        val rs = stmt.executeQuery()
        val results = scala.collection.mutable.ListBuffer[(String, Double)]()
        while rs.next() do
          // After negation a higher score means a better match; for example, -7.2 becomes 7.2.
          results += (rs.getString("id") -> (-rs.getDouble("score"))) // negate: bm25 returns negative scores
        rs.close()
        results.toList
      catch
        // A malformed MATCH expression or a missing FTS table gives an empty list rather than an
        // exception.
        case e: SQLException =>
          logger.debug(s"FTS5 entity doc search failed: ${e.getMessage}")
          List.empty
      finally
        stmt.close()
    }

  /** Find documents of the entity with the given name (case-insensitive), newest first */
  def findByEntityName(entityName: String, limit: Int): List[EntityDocument] =
    withConnection { connection =>
      // The name comparison ignores case on both sides. If several entities share a name, their
      // documents are merged into one list, ordered by date.
      val stmt = connection.prepareStatement("""
        SELECT ed.* FROM entity_documents ed
        JOIN knowledge_entities ke ON ke.id = ed.entity_id
        WHERE LOWER(ke.name) = LOWER(?)
        ORDER BY ed.created_at DESC
        LIMIT ?
      """)
      stmt.setString(1, entityName)
      stmt.setInt(2, limit)
      val rs = stmt.executeQuery()

      val result = Iterator.continually(rs)
        .takeWhile(_.next())
        .map(mapRow)
        .toList

      rs.close()
      stmt.close()
      result
    }

  /** Find a document by entity name and title substring */
  def findByEntityNameAndTitle(entityName: String, titlePart: String): Option[EntityDocument] =
    withConnection { connection =>
      // There is no ORDER BY, so when several documents match, which one is returned is left to
      // the database.
      val stmt = connection.prepareStatement("""
        SELECT ed.* FROM entity_documents ed
        JOIN knowledge_entities ke ON ke.id = ed.entity_id
        WHERE LOWER(ke.name) = LOWER(?) AND LOWER(ed.title) LIKE LOWER(?)
        LIMIT 1
      """)
      stmt.setString(1, entityName)
      // The title fragment is wrapped in % for a substring match, so any % or _ it contains also
      // acts as a wildcard.
      stmt.setString(2, s"%$titlePart%")
      val rs = stmt.executeQuery()
      val result = if rs.next() then Some(mapRow(rs)) else None
      rs.close()
      stmt.close()
      result
    }

  /**
   * Requires a full row, as from SELECT * or ed.*. Nullable columns become None, embedding bytes
   * are decoded back to floats, and a created_at value that is not valid Instant text makes
   * Instant.parse throw.
   */
  private def mapRow(rs: ResultSet): EntityDocument =
    EntityDocument(
      id = rs.getString("id"),
      entityId = rs.getString("entity_id"),
      title = rs.getString("title"),
      summary = rs.getString("summary"),
      content = Option(rs.getString("content")),
      sizeBytes = rs.getLong("size_bytes"),
      contentType = rs.getString("content_type"),
      instrument = rs.getString("instrument"),
      sourceActivityId = rs.getString("source_activity_id"),
      sourceActionIndex = rs.getInt("source_action_index"),
      sourceConversationId = Option(rs.getString("source_conversation_id")),
      embedding = Option(rs.getBytes("embedding")).map(decodeEmbedding),
      embeddingModel = Option(rs.getString("embedding_model")),
      createdAt = Instant.parse(rs.getString("created_at"))
    )
