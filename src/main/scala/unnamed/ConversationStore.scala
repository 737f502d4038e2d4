/*
 * Persists conversations, their activities, per-activity actions, embeddings and an
 * external-thread-to-conversation map in SQLite, and reads them back as domain objects. Building
 * the class creates or migrates the schema at once, then, when an extension path is given, loads
 * sqlite-vec and creates the vec_activities index, and sets vecReady only when that succeeds. Each
 * public method borrows its own pooled connection inside Using and reports failure as a Try,
 * except vectorSearch, which answers Nil. Cascading deletes and the usage-stats merge run inside
 * BEGIN IMMEDIATE transactions. Embedding blobs live in activity_embeddings, and vec_activities
 * mirrors them under the same rowid so that search hits can be joined back to activity ids.
 */
package unnamed

import io.circe.*
import io.circe.parser.parse
import io.circe.syntax.*

import java.sql.{ResultSet, SQLException}
import java.time.Instant
import scala.util.{Try, Using}
import com.typesafe.scalalogging.LazyLogging

/** SQLite-backed store for conversations and their activities. */
class ConversationStore(pool: DatabasePool, vecExtensionPath: Option[String])
    extends LazyLogging:

  /**
   * Every call borrows a separate connection from the pool's data source. Callers wrap it in
   * Using, so it is closed and handed back as soon as their block ends, even when the block
   * throws.
   */
  private def openConnection() = pool.ds.getConnection()

  // ── Schema ─────────────────────────────────────────────────────────────
  Using(openConnection()) { conn =>
    // Runs once, in the class body, while the store is being built. Every CREATE uses IF NOT
    // EXISTS, so an existing database keeps its tables and data. This statement is closed at the
    // end of the block rather than through Using.
    val stmt = conn.createStatement()
    stmt.executeUpdate("""
      CREATE TABLE IF NOT EXISTS conversations (
        id TEXT PRIMARY KEY,
        session_id TEXT NOT NULL,
        public_key TEXT NOT NULL,
        title TEXT NOT NULL,
        status TEXT NOT NULL,
        created_at TEXT NOT NULL,
        updated_at TEXT NOT NULL,
        activity_count INTEGER NOT NULL DEFAULT 0,
        token_estimate INTEGER NOT NULL DEFAULT 0
      )
    """)
    stmt.executeUpdate("""
      CREATE INDEX IF NOT EXISTS idx_conversations_public_key ON conversations(public_key)
    """)
    stmt.executeUpdate("""
      CREATE INDEX IF NOT EXISTS idx_conversations_status ON conversations(status)
    """)
    stmt.executeUpdate("""
      CREATE TABLE IF NOT EXISTS activities (
        id TEXT PRIMARY KEY,
        conversation_id TEXT NOT NULL,
        input_json TEXT NOT NULL,
        tags_json TEXT,
        enrichment_json TEXT,
        conversation_context TEXT,
        response TEXT,
        status TEXT NOT NULL,
        created_at TEXT NOT NULL,
        completed_at TEXT,
        metadata_json TEXT,
        FOREIGN KEY (conversation_id) REFERENCES conversations(id)
      )
    """)
    // SQLite rejects ADD COLUMN for a column that already exists, and that error is swallowed.
    // This makes the step a no-op on databases that already have the column, including fresh ones,
    // because metadata_json is already in the CREATE above.
    try stmt.executeUpdate("ALTER TABLE activities ADD COLUMN metadata_json TEXT") catch case _: Exception => ()
    // usage_stats_json appears in no CREATE TABLE, so this ALTER is the only place it is added.
    // saveConversation writes it and readConversation reads it without a guard.
    try stmt.executeUpdate("ALTER TABLE conversations ADD COLUMN usage_stats_json TEXT") catch case _: Exception => ()  // migration
    stmt.executeUpdate("""
      CREATE INDEX IF NOT EXISTS idx_activities_conversation_id ON activities(conversation_id)
    """)
    stmt.executeUpdate("""
      CREATE TABLE IF NOT EXISTS actions (
        id TEXT PRIMARY KEY,
        activity_id TEXT NOT NULL,
        action_type TEXT NOT NULL,
        target TEXT NOT NULL,
        result_json TEXT,
        timestamp TEXT NOT NULL,
        FOREIGN KEY (activity_id) REFERENCES activities(id)
      )
    """)
    stmt.executeUpdate("""
      CREATE INDEX IF NOT EXISTS idx_actions_activity_id ON actions(activity_id)
    """)
    // The TEXT primary key does not replace SQLite's implicit rowid. That rowid is the key that
    // vec_activities rows share, so it must stay stable for an activity for as long as its vector
    // is indexed.
    stmt.executeUpdate("""
      CREATE TABLE IF NOT EXISTS activity_embeddings (
        activity_id TEXT PRIMARY KEY,
        embedding BLOB NOT NULL,
        FOREIGN KEY (activity_id) REFERENCES activities(id)
      )
    """)
    // The composite primary key allows at most one conversation per (channel_type,
    // external_thread_id). saveBridge relies on this to overwrite an existing mapping.
    stmt.executeUpdate("""
      CREATE TABLE IF NOT EXISTS conversation_bridge_map (
        channel_type TEXT NOT NULL,
        external_thread_id TEXT NOT NULL,
        conversation_id TEXT NOT NULL,
        public_key TEXT NOT NULL,
        created_at TEXT NOT NULL,
        PRIMARY KEY (channel_type, external_thread_id)
      )
    """)
    // source_json is also added only by migration. That is why readConversation reads it inside a
    // try and treats a failure as None.
    try stmt.executeUpdate("ALTER TABLE conversations ADD COLUMN source_json TEXT") catch case _: Exception => ()
    stmt.close()
    logger.debug("Conversation store schema initialized")
  }.recover { case e =>
    // recover logs the failure and turns it into a success, so construction does not throw. Later
    // calls then fail on their own and surface the error through their Try.
    logger.error("Failed to initialize conversation store schema: {}", e.getMessage, e)
  }

  // ── Sqlite-vec (optional) ──────────────────────────────────────────────
  @volatile private[unnamed] var vecReady = false
  // This must stay below the vecReady declaration. Class-body initializers run in order, so if it
  // moved above, the later "= false" initializer would overwrite the true set by a successful
  // init.
  initVecExtension()

  // ── Row mappers ────────────────────────────────────────────────────────

  private def rows[T](rs: ResultSet)(f: ResultSet => T): List[T] =
    // Each element is the same ResultSet. takeWhile calls next() first, so f always sees the
    // cursor on a fresh row, and toList forces the whole walk. The ResultSet is not closed here;
    // callers close the statement that owns it.
    Iterator.continually(rs).takeWhile(_.next()).map(f).toList

  /**
   * Used as the starting total when a conversation has no stored usage stats or they fail to
   * decode.
   */
  private def defaultUsageStats = UsageStats.empty

  /**
   * Expects the cursor to already be on a row. A JSON column that is NULL or fails to decode
   * becomes None rather than an error. Timestamps are read with Instant.parse, the inverse of the
   * Instant.toString used on every write.
   */
  private def readConversation(rs: ResultSet): Conversation =
    val usageJson = Option(rs.getString("usage_stats_json"))
    // Any exception while reading source_json, such as the column not existing, gives None.
    // usage_stats_json above is read without such a guard.
    val sourceJson = try Option(rs.getString("source_json")) catch case _: Exception => None
    // Status is matched case-insensitively against the enum names, which matches the lowercase
    // form the writers store. An unrecognised value falls back to Idle instead of failing the
    // read.
    Conversation(
      id = rs.getString("id"), sessionId = rs.getString("session_id"),
      publicKey = rs.getString("public_key"), title = rs.getString("title"),
      status = ConversationStatus.values.find(_.toString.equalsIgnoreCase(rs.getString("status")))
        .getOrElse(ConversationStatus.Idle),
      createdAt = Instant.parse(rs.getString("created_at")),
      updatedAt = Instant.parse(rs.getString("updated_at")),
      activityCount = rs.getInt("activity_count"),
      tokenEstimate = rs.getInt("token_estimate"),
      usageStats = usageJson.flatMap { json =>
        io.circe.parser.parse(json).flatMap(_.as[UsageStats]).toOption
      },
      source = sourceJson.flatMap { json =>
        io.circe.parser.parse(json).flatMap(_.as[ConversationSource]).toOption
      })

  /**
   * Like readConversation, this never fails on bad JSON. Unreadable input becomes an "unknown"
   * ActivityInput with no other fields, unreadable enrichment becomes None, and an unknown status
   * becomes Pending. tags_json is not read.
   */
  private def readActivity(rs: ResultSet): Activity =
    val inputJson = rs.getString("input_json")
    val input = parse(inputJson).flatMap(_.as[ActivityInput])
      .getOrElse(ActivityInput("unknown", None, None))
    val enrichmentJson = Option(rs.getString("enrichment_json"))
    val enrichment = enrichmentJson.flatMap { json =>
      parse(json).flatMap(_.as[Enrichment]).toOption
    }
    val metadataJson = Option(rs.getString("metadata_json"))
    // metadata_json holds a single object written by saveActivityMetadata. Four Activity fields
    // are pulled out of it separately, so one bad field does not lose the others. A missing or
    // broken object gives Nil, None, false and None.
    val metadata = metadataJson.flatMap(json => parse(json).toOption)
    val reasoningLoops = metadata.flatMap(_.hcursor.downField("reasoningLoops").as[List[ReasoningLoop]].toOption).getOrElse(Nil)
    val truncated = metadata.flatMap(_.hcursor.get[Boolean]("truncated").toOption).getOrElse(false)
    Activity(
      id = rs.getString("id"),
      conversationId = rs.getString("conversation_id"),
      input = input,
      enrichment = enrichment,
      conversationContext = Option(rs.getString("conversation_context")),
      reasoningLoops = reasoningLoops,
      response = Option(rs.getString("response")),
      status = ActivityStatus.values.find(_.toString.equalsIgnoreCase(rs.getString("status")))
        .getOrElse(ActivityStatus.Pending),
      createdAt = Instant.parse(rs.getString("created_at")),
      completedAt = Option(rs.getString("completed_at")).map(Instant.parse),
      usageStats = metadata.flatMap(_.hcursor.downField("usageStats").as[UsageStats].toOption),
      truncated = truncated,
      finishReason = metadata.flatMap(_.hcursor.get[Option[String]]("finishReason").toOption.flatten))

  private def loadVecExtension(conn: java.sql.Connection): Unit =
    vecExtensionPath.foreach { path =>
      try
        val check = conn.createStatement()
        val rs = check.executeQuery(
          "SELECT name FROM pragma_module_list WHERE name = 'vec0'")
        val loaded = rs.next()
        rs.close()
        check.close()
        if !loaded then
          val stmt = conn.createStatement()
          stmt.execute(s"SELECT load_extension('$path')")
          stmt.close()
      catch
        case e: SQLException =>
          logger.warn("Failed to load sqlite extension '{}': {} — {}",
            path, e.getMessage, NativeLibArchDetector.diagnoseLoadFailure(path, NativeLibArchDetector.osName, NativeLibArchDetector.osArch))
    }

  private def runIfVecReady[T](f: java.sql.Connection => T): Option[T] =
    // Returns None both when the index is disabled and when the operation fails. After a load, f
    // always runs on the same connection.
    if !vecReady then None
    else
      Try(pool.withConnection { conn =>
        loadVecExtension(conn)
        f(conn)
      }).recover { case e =>
        logger.warn("Vec operation failed: {}", e.getMessage)
        throw e
      }.toOption

  /**
   * Called once, from the class body. vecReady becomes true only after the virtual table exists.
   * Any exception, including a failed extension load that leaves vec0 unknown, logs a warning and
   * leaves vecReady false, which makes every later vec path a no-op.
   */
  private def initVecExtension(): Unit =
    vecExtensionPath match
      case Some(_) =>
        try
          pool.withConnection { conn =>
            loadVecExtension(conn)
            val stmt = conn.createStatement()
            // Vectors must have 768 dimensions. Cosine distance is what vectorSearch later turns
            // into a similarity with 1 − distance.
            val createSql = """
              CREATE VIRTUAL TABLE IF NOT EXISTS vec_activities USING vec0(
                embedding float[768] distance_metric=cosine
              )
            """
            try stmt.execute(createSql)
            catch
              // Only this specific initialization error is handled by rebuilding the table. Any
              // other SQLException reaches the outer catch and disables the index.
              case e: SQLException if e.getMessage != null && e.getMessage.contains("error during initialization") =>
                logger.warn("Incompatible vec_activities table from previous version — dropping and recreating")
                stmt.execute("DROP TABLE IF EXISTS vec_activities")
                // After the drop, the table is created without IF NOT EXISTS, so a second failure
                // throws instead of passing silently.
                stmt.execute(createSql.replace("IF NOT EXISTS ", ""))
            stmt.close()
            vecReady = true
            logger.debug("Activity vec index initialized")
          }
        catch
          case e: Exception =>
            logger.warn("Activity vec index unavailable (text fallback active): {}", e.getMessage)
            vecReady = false
      case None =>
        logger.debug("No vec extension configured — activity search will use text matching")

  // ── Conversation CRUD ────────────────────────────────────────────────

  def saveConversation(conversation: Conversation): Try[Unit] =
    // INSERT OR REPLACE upserts by id and rewrites every listed column from this object, including
    // activity_count and token_estimate. Stale copies therefore overwrite counters that other
    // methods advanced in SQL. Status is stored lowercase, and None for usage or source becomes
    // SQL NULL.
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO conversations 
        (id, session_id, public_key, title, status, created_at, updated_at, activity_count, token_estimate, usage_stats_json, source_json)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, conversation.id)
      stmt.setString(2, conversation.sessionId)
      stmt.setString(3, conversation.publicKey)
      stmt.setString(4, conversation.title)
      stmt.setString(5, conversation.status.toString.toLowerCase)
      stmt.setString(6, conversation.createdAt.toString)
      stmt.setString(7, conversation.updatedAt.toString)
      stmt.setInt(8, conversation.activityCount)
      stmt.setInt(9, conversation.tokenEstimate)
      stmt.setString(10, conversation.usageStats.map(_.asJson.noSpaces).orNull)
      stmt.setString(11, conversation.source.map(_.asJson.noSpaces).orNull)
      stmt.executeUpdate()
      stmt.close()

  def findConversation(id: String): Try[Option[Conversation]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("SELECT * FROM conversations WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      // id is the primary key, so at most one row can match. Only the first row is read.
      val result = if rs.next() then Some(readConversation(rs)) else None
      stmt.close()
      result

  def findActiveConversation(sessionId: String): Try[Option[Conversation]] =
    Using(openConnection()): conn =>
      // Returns the most recently updated conversation for the session whose stored status is not
      // the lowercase text 'archived'. Only one row is returned even if several match.
      val stmt = conn.prepareStatement(
        "SELECT * FROM conversations WHERE session_id = ? AND status != 'archived' ORDER BY updated_at DESC LIMIT 1")
      stmt.setString(1, sessionId)
      val rs = stmt.executeQuery()
      val result = if rs.next() then Some(readConversation(rs)) else None
      stmt.close()
      result

  def listConversations(publicKey: String, status: Option[ConversationStatus],
                        limit: Int, offset: Int): Try[List[Conversation]] =
    Using(openConnection()): conn =>
      // The two SQL variants shift the parameter positions. With a status filter: status is 2,
      // limit 3, offset 4. Without one: limit is 2, offset 3. The match below must stay in step
      // with this one.
      val sql = status match
        case Some(_) => "SELECT * FROM conversations WHERE public_key = ? AND status = ? ORDER BY updated_at DESC LIMIT ? OFFSET ?"
        case None    => "SELECT * FROM conversations WHERE public_key = ? ORDER BY updated_at DESC LIMIT ? OFFSET ?"
      val stmt = conn.prepareStatement(sql)
      stmt.setString(1, publicKey)
      status match
        case Some(s) =>
          stmt.setString(2, s.toString.toLowerCase)
          stmt.setInt(3, limit)
          stmt.setInt(4, offset)
        case None =>
          stmt.setInt(2, limit)
          stmt.setInt(3, offset)
      val result = rows(stmt.executeQuery())(readConversation)
      stmt.close()
      result

  def countConversations(publicKey: String, status: Option[ConversationStatus]): Try[Int] =
    Using(openConnection()): conn =>
      val sql = status match
        case Some(_) => "SELECT COUNT(*) FROM conversations WHERE public_key = ? AND status = ?"
        case None    => "SELECT COUNT(*) FROM conversations WHERE public_key = ?"
      val stmt = conn.prepareStatement(sql)
      stmt.setString(1, publicKey)
      status.foreach(s => stmt.setString(2, s.toString.toLowerCase))
      val rs = stmt.executeQuery()
      // COUNT(*) always yields one row. The 0 fallback only guards against an empty result set.
      val count = if rs.next() then rs.getInt(1) else 0
      stmt.close()
      count

  def setConversationStatus(id: String, status: ConversationStatus): Try[Unit] =
    Using(openConnection()): conn =>
      // Unlike title changes, a status change does not touch updated_at, so it does not change the
      // order of listConversations.
      val stmt = conn.prepareStatement("UPDATE conversations SET status = ? WHERE id = ?")
      stmt.setString(1, status.toString.toLowerCase)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()

  def updateConversationTitle(id: String, title: String): Try[Unit] =
    Using(openConnection()): conn =>
      // Bumps updated_at as well, so a renamed conversation moves to the top of the newest-first
      // lists.
      val stmt = conn.prepareStatement("UPDATE conversations SET title = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, title)
      stmt.setString(2, Instant.now().toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()

  /** Delete a conversation and all its activities (cascade).
    *  Returns the activity IDs that were removed. */
  def deleteConversation(id: String): Try[List[String]] =
    Using(openConnection()): conn =>
      // BEGIN IMMEDIATE takes the write lock before the first SELECT. The id list returned
      // therefore matches exactly what the deletes below remove.
      val s0 = conn.createStatement(); s0.execute("BEGIN IMMEDIATE"); s0.close()
      try
        // The ids are read before anything is deleted, since afterwards there is nothing left to
        // select.
        val stmt = conn.prepareStatement("SELECT id FROM activities WHERE conversation_id = ?")
        stmt.setString(1, id)
        val activityIds = rows(stmt.executeQuery())(rs => rs.getString("id"))
        stmt.close()
        // Delete vec_activities rows
        if vecReady then
          try
            // vec_activities rows can only be found by joining through activity_embeddings and
            // activities, so this delete must run before either of those is emptied. Failures here
            // are ignored so the relational delete still completes.
            loadVecExtension(conn)
            val s1 = conn.prepareStatement(
              """DELETE FROM vec_activities WHERE rowid IN (
                   SELECT ae.rowid FROM activity_embeddings ae
                   JOIN activities a ON a.id = ae.activity_id
                   WHERE a.conversation_id = ?
                 )""")
            s1.setString(1, id)
            s1.executeUpdate()
            s1.close()
          catch case _: Exception => ()

        // Children are deleted before parents: embeddings, then actions, then activities, then the
        // conversation itself, matching the foreign keys declared in the schema.
        val s2 = conn.prepareStatement(
          "DELETE FROM activity_embeddings WHERE activity_id IN (SELECT id FROM activities WHERE conversation_id = ?)")
        s2.setString(1, id); s2.executeUpdate(); s2.close()

        val s3 = conn.prepareStatement(
          "DELETE FROM actions WHERE activity_id IN (SELECT id FROM activities WHERE conversation_id = ?)")
        s3.setString(1, id); s3.executeUpdate(); s3.close()

        val s4 = conn.prepareStatement("DELETE FROM activities WHERE conversation_id = ?")
        s4.setString(1, id); s4.executeUpdate(); s4.close()

        val s5 = conn.prepareStatement("DELETE FROM conversations WHERE id = ?")
        s5.setString(1, id); s5.executeUpdate(); s5.close()

        val sc = conn.createStatement(); sc.execute("COMMIT"); sc.close()
        activityIds
      catch
        case e: Exception =>
          // The rollback is best effort and its own failure is swallowed. Rethrowing the original
          // error makes Using return it as a Failure.
          try { val sr = conn.createStatement(); sr.execute("ROLLBACK"); sr.close() } catch case _: Exception => ()
          throw e

  /** Delete all activities for a conversation created at or after the given activity.
    *  The anchor activity itself is also deleted.
    *  Returns the activity IDs that were removed. */
  def deleteActivitiesAfter(conversationId: String, anchorActivityId: String): Try[List[String]] =
    Using(openConnection()): conn =>
      // Everything is removed in one write transaction, so readers never see a partly truncated
      // conversation.
      val s0 = conn.createStatement(); s0.execute("BEGIN IMMEDIATE"); s0.close()
      try
        // Find all activities in this conversation at or after the anchor
        val stmt = conn.prepareStatement(
          """SELECT id FROM activities
              WHERE conversation_id = ?
                AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
              ORDER BY created_at ASC""")
        stmt.setString(1, conversationId)
        stmt.setString(2, anchorActivityId)
        stmt.setString(3, conversationId)
        val activityIds = rows(stmt.executeQuery())(rs => rs.getString("id"))
        stmt.close()

        if vecReady then
          try
            loadVecExtension(conn)
            // Each delete re-runs the anchor subquery. The activities delete below must stay last
            // among them: once the anchor row is gone, the subquery returns NULL and any later
            // step would match nothing.
            val delVec = conn.prepareStatement(
              """DELETE FROM vec_activities WHERE rowid IN (
                   SELECT ae.rowid FROM activity_embeddings ae
                   JOIN activities a ON a.id = ae.activity_id
                   WHERE a.conversation_id = ?
                     AND a.created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
                 )""")
            delVec.setString(1, conversationId)
            delVec.setString(2, anchorActivityId)
            delVec.setString(3, conversationId)
            delVec.executeUpdate()
            delVec.close()
          catch case _: Exception => ()

        val delEmb = conn.prepareStatement(
          """DELETE FROM activity_embeddings WHERE activity_id IN (
               SELECT id FROM activities
               WHERE conversation_id = ?
                 AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
             )""")
        delEmb.setString(1, conversationId)
        delEmb.setString(2, anchorActivityId)
        delEmb.setString(3, conversationId)
        delEmb.executeUpdate()
        delEmb.close()

        val delActions = conn.prepareStatement(
          """DELETE FROM actions WHERE activity_id IN (
               SELECT id FROM activities
               WHERE conversation_id = ?
                 AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)
             )""")
        delActions.setString(1, conversationId)
        delActions.setString(2, anchorActivityId)
        delActions.setString(3, conversationId)
        delActions.executeUpdate()
        delActions.close()

        val delActs = conn.prepareStatement(
          """DELETE FROM activities
             WHERE conversation_id = ?
               AND created_at >= (SELECT created_at FROM activities WHERE id = ? AND conversation_id = ?)""")
        delActs.setString(1, conversationId)
        delActs.setString(2, anchorActivityId)
        delActs.setString(3, conversationId)
        delActs.executeUpdate()
        delActs.close()

        // The count is recomputed rather than decremented, so it is correct whatever was removed.
        // Example: 10 activities with distinct times and the anchor seventh gives 4 deleted and
        // activity_count 6. This runs even when nothing matched, so updated_at is still bumped.
        val sync = conn.prepareStatement(
          "UPDATE conversations SET activity_count = (SELECT COUNT(*) FROM activities WHERE conversation_id = ?), updated_at = ? WHERE id = ?")
        sync.setString(1, conversationId)
        sync.setString(2, Instant.now().toString)
        sync.setString(3, conversationId)
        sync.executeUpdate()
        sync.close()

        val sc = conn.createStatement(); sc.execute("COMMIT"); sc.close()
        logger.debug("Deleted {} activities from conversation {} starting at anchor {}",
          activityIds.size, conversationId, anchorActivityId)
        activityIds
      catch
        case e: Exception =>
          try { val sr = conn.createStatement(); sr.execute("ROLLBACK"); sr.close() } catch case _: Exception => ()
          throw e

  def incrementActivityCount(conversationId: String): Try[Unit] =
    Using(openConnection()): conn =>
      // The increment happens in SQL, so concurrent calls on different connections don't lose
      // updates. An unknown id matches no row and still succeeds.
      val stmt = conn.prepareStatement(
        "UPDATE conversations SET activity_count = activity_count + 1, updated_at = ? WHERE id = ?")
      stmt.setString(1, Instant.now().toString)
      stmt.setString(2, conversationId)
      stmt.executeUpdate()
      stmt.close()

  /** Atomically merge new usage deltas into the conversation's cumulative usage stats. */
  def updateUsageStats(conversationId: String, usage: UsageStats): Try[UsageStats] =
    Using(openConnection()): conn =>
      // The read, merge and write happen under one write lock, so two concurrent merges run one
      // after the other instead of both adding to the same old total.
      val stmt0 = conn.createStatement()
      stmt0.execute("BEGIN IMMEDIATE")
      stmt0.close()
      try
        val stmt = conn.prepareStatement("SELECT usage_stats_json FROM conversations WHERE id = ?")
        stmt.setString(1, conversationId)
        val rs = stmt.executeQuery()
        // A missing conversation, a NULL column or JSON that fails to decode all start from empty
        // stats. The result is then just the delta. For a missing id, the UPDATE affects no row,
        // yet the merged value is still returned.
        val current = if rs.next() then
          Option(rs.getString("usage_stats_json"))
            .flatMap(json => parse(json).flatMap(_.as[UsageStats]).toOption)
            .getOrElse(defaultUsageStats)
        else defaultUsageStats
        stmt.close()

        // The combining rule is UsageStats.plus. The stored value holds cumulative totals, and
        // usage is the delta being added.
        val merged = current.plus(usage)

        val update = conn.prepareStatement("UPDATE conversations SET usage_stats_json = ?, updated_at = ? WHERE id = ?")
        update.setString(1, merged.asJson.noSpaces)
        update.setString(2, Instant.now().toString)
        update.setString(3, conversationId)
        update.executeUpdate()
        update.close()

        val stmt2 = conn.createStatement()
        stmt2.execute("COMMIT")
        stmt2.close()
        merged
      catch
        case e: Exception =>
          logger.debug("Rolling back usage stats transaction [conversationId={}, error={}]", conversationId, e.getMessage)
          logger.warn("Rolling back usage stats transaction")
          try
            val stmt3 = conn.createStatement()
            stmt3.execute("ROLLBACK")
            stmt3.close()
          catch case _: Exception => ()
          throw e

  // ── Activity CRUD ───────────────────────────────────────────────────

  def saveActivity(activity: Activity): Try[Unit] =
    Using(openConnection()): conn =>
      // INSERT OR REPLACE deletes any existing row and inserts a new one. metadata_json is not
      // listed, so re-saving an existing activity resets it to NULL. Call this before
      // saveActivityMetadata, not after. tags_json is always written as NULL.
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO activities 
        (id, conversation_id, input_json, tags_json, enrichment_json, conversation_context, response, status, created_at, completed_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, activity.id)
      stmt.setString(2, activity.conversationId)
      stmt.setString(3, activity.input.asJson.noSpaces)
      stmt.setString(4, null)
      stmt.setString(5, activity.enrichment.map(_.asJson.noSpaces).orNull)
      stmt.setString(6, activity.conversationContext.orNull)
      stmt.setString(7, activity.response.orNull)
      stmt.setString(8, activity.status.toString.toLowerCase)
      stmt.setString(9, activity.createdAt.toString)
      stmt.setString(10, activity.completedAt.map(_.toString).orNull)
      stmt.executeUpdate()
      stmt.close()

  def findActivity(id: String): Try[Option[Activity]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("SELECT * FROM activities WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      val result = if rs.next() then Some(readActivity(rs)) else None
      stmt.close()
      result

  def listActivities(conversationId: String, limit: Int, offset: Int = 0): Try[List[Activity]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM activities WHERE conversation_id = ? ORDER BY created_at DESC LIMIT ? OFFSET ?")
      stmt.setString(1, conversationId)
      stmt.setInt(2, limit)
      stmt.setInt(3, offset)
      val result = rows(stmt.executeQuery())(readActivity).reverse
      stmt.close()
      result

  /** List ALL activities for a conversation in chronological order (no limit). */
  def listAllActivities(conversationId: String): Try[List[Activity]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM activities WHERE conversation_id = ? ORDER BY created_at ASC")
      stmt.setString(1, conversationId)
      val result = rows(stmt.executeQuery())(readActivity)
      stmt.close()
      result

  def setActivityStatus(id: String, status: ActivityStatus): Try[Unit] =
    Using(openConnection()): conn =>
      // Changes only the status. completed_at is left as it was.
      val stmt = conn.prepareStatement("UPDATE activities SET status = ? WHERE id = ?")
      stmt.setString(1, status.toString.toLowerCase)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()

  def completeActivity(id: String, response: String, status: ActivityStatus): Try[Unit] =
    Using(openConnection()): conn =>
      // Only Completed and Failed get a completion time. Any other status writes NULL, which
      // clears a completed_at that was set earlier.
      val completedAt = if status == ActivityStatus.Completed || status == ActivityStatus.Failed
                        then Instant.now().toString else null
      val stmt = conn.prepareStatement(
        "UPDATE activities SET response = ?, status = ?, completed_at = ? WHERE id = ?")
      stmt.setString(1, response)
      stmt.setString(2, status.toString.toLowerCase)
      stmt.setString(3, completedAt)
      stmt.setString(4, id)
      stmt.executeUpdate()
      stmt.close()

  def setActivityEnrichment(id: String, enrichment: Enrichment): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("UPDATE activities SET enrichment_json = ? WHERE id = ?")
      // Replaces any previous enrichment JSON outright; fields are not merged.
      stmt.setString(1, enrichment.asJson.noSpaces)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()

  // ── Activity context + metadata ────────────────────────────────────────

  def setActivityContext(id: String, context: String): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("UPDATE activities SET conversation_context = ? WHERE id = ?")
      stmt.setString(1, context)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()

  def saveActivityMetadata(id: String, reasoningLoops: List[ReasoningLoop],
                            usageStats: Option[UsageStats], truncated: Boolean = false,
                            finishReason: Option[String] = None): Try[Unit] =
    Using(openConnection()): conn =>
      // This object is what readActivity decodes. Absent usage stats and finish reason are stored
      // as JSON null, which read back as None. The whole column is replaced, so earlier loops are
      // dropped, not appended.
      val meta = Json.obj(
        "reasoningLoops" -> reasoningLoops.asJson,
        "usageStats" -> usageStats.map(_.asJson).getOrElse(Json.Null),
        "truncated" -> Json.fromBoolean(truncated),
        "finishReason" -> finishReason.map(Json.fromString).getOrElse(Json.Null)
      )
      val stmt = conn.prepareStatement("UPDATE activities SET metadata_json = ? WHERE id = ?")
      stmt.setString(1, meta.noSpaces)
      stmt.setString(2, id)
      stmt.executeUpdate()
      stmt.close()

  /** Record the loops completed and the usage spent before an activity failed or was stopped.
    * Such an activity has no metadata of its own yet, so these become its metadata. */
  def appendLostUsage(id: String, completedLoops: List[ReasoningLoop], lostUsage: Option[UsageStats]): Try[Unit] =
    // Delegates with truncated false and no finish reason. Any metadata already on the activity is
    // overwritten.
    saveActivityMetadata(id, completedLoops, lostUsage)

  // ── Conversation bridge lookup ─────────────────────────────────────────

  def saveBridge(channelType: String, externalThreadId: String,
                  conversationId: String, publicKey: String): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "INSERT OR REPLACE INTO conversation_bridge_map (channel_type, external_thread_id, conversation_id, public_key, created_at) VALUES (?, ?, ?, ?, ?)")
      stmt.setString(1, channelType)
      stmt.setString(2, externalThreadId)
      stmt.setString(3, conversationId)
      stmt.setString(4, publicKey)
      stmt.setString(5, Instant.now().toString)
      stmt.executeUpdate()
      stmt.close()

  def findConversationByBridge(channelType: String, externalThreadId: String): Try[Option[String]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT conversation_id FROM conversation_bridge_map WHERE channel_type = ? AND external_thread_id = ?")
      stmt.setString(1, channelType)
      stmt.setString(2, externalThreadId)
      val rs = stmt.executeQuery()
      // The primary key allows at most one match. Only the conversation id is returned, not the
      // public key stored with it.
      val result = if rs.next() then Some(rs.getString("conversation_id")) else None
      stmt.close()
      result

  def deleteBridge(channelType: String, externalThreadId: String): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "DELETE FROM conversation_bridge_map WHERE channel_type = ? AND external_thread_id = ?")
      stmt.setString(1, channelType)
      stmt.setString(2, externalThreadId)
      stmt.executeUpdate()
      stmt.close()

  // ── Embeddings ────────────────────────────────────────────────────────

  def saveEmbedding(activityId: String, vector: Vector[Float]): Try[Unit] =
    for
      // ON CONFLICT DO UPDATE changes the row in place and keeps its rowid, which vec_activities
      // is keyed on. INSERT OR REPLACE would delete the row and insert a new one instead. A
      // failure here ends the for-comprehension before the vec step runs.
      _ <- Using(openConnection()): conn =>
        val stmt = conn.prepareStatement(
          "INSERT INTO activity_embeddings (activity_id, embedding) VALUES (?, ?) ON CONFLICT(activity_id) DO UPDATE SET embedding = excluded.embedding")
        stmt.setString(1, activityId)
        stmt.setBytes(2, FtsIndex.floatsToBytes(vector))
        stmt.executeUpdate()
        stmt.close()
      // updateEmbedding reports vec failures as None, not as an exception. The vec step therefore
      // never makes saveEmbedding fail once the blob is stored.
      _ <- if vecReady then Try(updateEmbedding(activityId, vector)).map(_ => ())
           else Try(())
    yield ()

  /**
   * Mirrors the stored blob into vec_activities under the same rowid it has in
   * activity_embeddings. Without an embedding row, nothing is written. The existing vector is
   * deleted and then inserted again, rather than upserted.
   */
  private def updateEmbedding(activityId: String, vector: Vector[Float]): Option[Unit] =
    runIfVecReady { conn =>
      val stmt = conn.prepareStatement(
        "SELECT rowid FROM activity_embeddings WHERE activity_id = ?")
      stmt.setString(1, activityId)
      val rs = stmt.executeQuery()
      if rs.next() then
        val rowid = rs.getLong(1)
        rs.close(); stmt.close()
        val del = conn.prepareStatement("DELETE FROM vec_activities WHERE rowid = ?")
        del.setLong(1, rowid)
        del.executeUpdate()
        del.close()
        val ins = conn.prepareStatement(
          "INSERT INTO vec_activities(rowid, embedding) VALUES (?, ?)")
        ins.setLong(1, rowid)
        ins.setBytes(2, FtsIndex.floatsToBytes(vector))
        ins.executeUpdate()
        ins.close()
      else
        rs.close(); stmt.close()
    }

  def listEmbeddedActivityIds(): Try[List[String]] =
    Using(openConnection()): conn =>
      val stmt = conn.createStatement()
      // Reads the relational table, so vectors that never reached vec_activities are listed too.
      val rs = stmt.executeQuery("SELECT activity_id FROM activity_embeddings")
      val ids = rows(rs)(_.getString("activity_id"))
      rs.close(); stmt.close()
      ids

  def vectorSearch(vector: Vector[Float], limit: Int): List[(String, Float)] =
    // Returns Nil for a disabled index, an empty query vector or a non-positive limit, before any
    // connection is taken.
    if !vecReady || vector.isEmpty || limit <= 0 then Nil
    else runIfVecReady { conn =>
      // Skip the search when no embeddings are stored
      val stmt0 = conn.createStatement()
      // When no embeddings are stored, the KNN query is skipped and Nil is returned.
      val rsCheck = stmt0.executeQuery("SELECT COUNT(*) FROM activity_embeddings")
      val hasRows = rsCheck.next() && rsCheck.getInt(1) > 0
      rsCheck.close(); stmt0.close()
      if !hasRows then Nil
      else
        // vec0 returns the k nearest rowids with their cosine distances. Joining on
        // activity_embeddings maps each rowid back to an activity id and drops hits that have no
        // embedding row.
        val stmt = conn.prepareStatement(s"""
          SELECT ae.activity_id, sub.distance
          FROM (
            SELECT rowid, distance
            FROM vec_activities
            WHERE embedding MATCH ?
            AND k = $limit
          ) sub
          JOIN activity_embeddings ae ON ae.rowid = sub.rowid
        """)
        stmt.setBytes(1, FtsIndex.floatsToBytes(vector))
        val rs = stmt.executeQuery()
        val buffer = scala.collection.mutable.ListBuffer[(String, Float)]()
        while rs.next() do
          val id = rs.getString("activity_id")
          // Cosine distance becomes a similarity, so a distance of 0.2 scores 0.8 and an exact
          // match scores 1.0.
          val score = 1.0f - rs.getFloat("distance")
          buffer += ((id, score))
        rs.close(); stmt.close()
        // Results are sorted by score, highest first. Any failure inside the block comes back from
        // runIfVecReady as None and becomes Nil.
        buffer.toList.sortBy(-_._2)
    }.getOrElse(Nil)
