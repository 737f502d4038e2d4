package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.syntax.*
import io.circe.parser.decode

import java.sql.{Connection, ResultSet}
import java.time.Instant
import java.util.UUID
import scala.util.{Try, Using}

/**
 * SQLite-based persistent storage for initiatives.
 */
class InitiativeStore(pool: DatabasePool) extends LazyLogging:

  // Initialize schema on startup
  Using(getConnection()) { conn =>
    // Runs once in the constructor; a schema failure is only logged, so construction still
    // succeeds.
    createSchema(conn)
  }.recover { case e =>
    logger.error(s"Failed to initialize initiative store schema: ${e.getMessage}", e)
  }

  /**
   * Each call takes a new connection from the pool; every caller wraps it in Using so it is closed
   * after use.
   */
  private def getConnection(): Connection = pool.ds.getConnection()

  private def createSchema(conn: Connection): Unit =
    val stmt = conn.createStatement()

    stmt.executeUpdate("""
        CREATE TABLE IF NOT EXISTS initiatives (
          id TEXT PRIMARY KEY,
          public_key TEXT NOT NULL,
          title TEXT NOT NULL,
          goal TEXT NOT NULL,
          description TEXT,
          status TEXT NOT NULL,
          priority TEXT NOT NULL, -- legacy: no longer read/written; default 'normal' used on INSERT
          plan_json TEXT,
          activities_json TEXT NOT NULL DEFAULT '[]',
          progress_json TEXT NOT NULL,
          outcome_json TEXT,
          conversation_id TEXT,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          started_at TEXT,
          completed_at TEXT,
          paused_at TEXT,
          tags_json TEXT NOT NULL DEFAULT '[]', -- legacy: no longer read/written; default '[]' used on INSERT
          metadata_json TEXT
        )
      """)

    // Migrate: add conversation_id column if missing (existing databases)
    try {
      // On a new database the CREATE TABLE above already has this column, so this statement fails
      // and is ignored.
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN conversation_id TEXT")
    } catch {
      case _: Exception => // Column already exists
    }

    // Migrate: add schedule columns
    try {
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN schedule_json TEXT")
    } catch {
      case _: Exception => // Column already exists
    }
    try {
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN schedule_state_json TEXT")
    } catch {
      case _: Exception => // Column already exists
    }

    // Migrate: add phases column (ordered list of InitiativePhase)
    try {
      // SQLite only allows adding a NOT NULL column that has a non-null default, hence DEFAULT
      // '[]'; existing rows receive that value.
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN phases_json TEXT NOT NULL DEFAULT '[]'")
    } catch {
      case _: Exception => // Column already exists
    }

    // Migrate: add persona_id column for per-initiative persona
    try {
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN persona_id TEXT")
    } catch {
      case _: Exception => // Column already exists
    }

    // Migrate: add llm_priority column (defaults to 1)
    try {
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN llm_priority INTEGER NOT NULL DEFAULT 1")
    } catch {
      case _: Exception => // Column already exists
    }

    // Migrate: add knowledge_ids column (JSON array)
    try {
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN knowledge_ids_json TEXT NOT NULL DEFAULT '[]'")
    } catch {
      case _: Exception => // Column already exists
    }

    // Migrate: add template_id column (initiative template linkage)
    try {
      stmt.executeUpdate("ALTER TABLE initiatives ADD COLUMN template_id TEXT")
    } catch {
      case _: Exception => // Column already exists
    }

    stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_initiatives_public_key ON initiatives(public_key)
      """)
    stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_initiatives_status ON initiatives(status)
      """)
    stmt.executeUpdate("""
        CREATE INDEX IF NOT EXISTS idx_initiatives_schedule ON initiatives(schedule_json)
      """)

    // Check if migration from periodic_initiatives is needed
    try {
      // The rename to periodic_initiatives_migrated is what marks the migration done; if that
      // table already exists, the legacy table is left alone.
      val tableExistsResult = stmt.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='periodic_initiatives'")
      val tableExists = tableExistsResult.next()
      tableExistsResult.close()
      if (tableExists) {
        // Legacy table exists - check whether it was already migrated
        val checkRs = stmt.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='periodic_initiatives_migrated'")
        val alreadyMigrated = checkRs.next()
        checkRs.close()
        
        if (!alreadyMigrated) {
          // Migrate periodic_initiatives to unified initiatives table
          try {
            val migrateStmt = conn.createStatement()
            val rs = migrateStmt.executeQuery("SELECT * FROM periodic_initiatives")
            var migratedCount = 0
            // 22 columns but only 20 placeholders, because priority and tags_json are literals;
            // from metadata_json on, the parameter index is the column position minus two. INSERT
            // OR REPLACE overwrites any initiatives row with the same id.
            val insertStmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO initiatives 
        (id, public_key, title, goal, description, status, priority, plan_json, activities_json, 
         progress_json, outcome_json, conversation_id, created_at, updated_at, started_at, completed_at, paused_at, 
          tags_json, metadata_json, schedule_json, schedule_state_json, phases_json)
         VALUES (?, ?, ?, ?, ?, ?, 'normal', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '[]', ?, ?, ?, ?)
       """)
            
            while (rs.next()) {
              try {
                val id = rs.getString("id")
                val scheduleJson = rs.getString("schedule_json")
                val recentJson = rs.getString("recent_executions_json")
                val metadataStr = Option(rs.getString("metadata_json"))
                
                // Parse schedule using circe
                val scheduleOpt = decode[InitiativeSchedule](scheduleJson).toOption
                // A row whose schedule_json does not decode is skipped and not counted; other
                // per-row errors, such as an unparsable timestamp or a null status, are caught
                // below and also skip that row only.
                if (scheduleOpt.isEmpty) {
                  logger.debug(s"Skipping periodic initiative $id: failed to parse schedule_json")
                  // Continue to next record
                } else {
                  val schedule = scheduleOpt.get
                  
                  // Parse recentExecutions using circe  
                  val recentExecutions = decode[List[ExecutionHistory]](recentJson).toOption.getOrElse(Nil)
                  
                  // Create ScheduleState
                  val scheduleState = ScheduleState(
                    lastRunAt = Option(rs.getString("last_run_at")).map(Instant.parse),
                    nextRunAt = Option(rs.getString("next_run_at")).map(Instant.parse),
                    runCount = rs.getInt("run_count"),
                    successCount = rs.getInt("success_count"),
                    failureCount = rs.getInt("failure_count"),
                    recentExecutions = recentExecutions
                  )
                  
                  // Map periodic status to initiative status
                  val status = rs.getString("status").toLowerCase match {
                    // Only paused and disabled are remapped; every other legacy status, unknown
                    // ones included, becomes active.
                    case "paused" => InitiativeStatus.Paused.toString.toLowerCase
                    case "disabled" => InitiativeStatus.Cancelled.toString.toLowerCase
                    case _ => InitiativeStatus.Active.toString.toLowerCase
                  }
                  
                  // Get created_at (periodic_initiatives has it)
                  val createdAt = Instant.parse(rs.getString("created_at"))
                  
                  // Insert into initiatives
                  insertStmt.setString(1, id)
                  insertStmt.setString(2, rs.getString("public_key"))
                  // The legacy name column becomes the title, and started_at below takes the
                  // legacy created_at.
                  insertStmt.setString(3, rs.getString("name"))
                  insertStmt.setString(4, rs.getString("goal"))
                  insertStmt.setString(5, Option(rs.getString("description")).orNull)
                  insertStmt.setString(6, status)
                  // plan_json
                  insertStmt.setString(7, null)
                  // activities_json (periodic initiatives don't have activities, so empty)
                  insertStmt.setString(8, "[]")
                  // progress_json - initialize empty
                  insertStmt.setString(9, InitiativeProgress.empty.asJson.noSpaces)
                  // outcome_json
                  insertStmt.setString(10, null)
                  // conversation_id
                  insertStmt.setString(11, null)
                  // created_at
                  insertStmt.setString(12, createdAt.toString)
                  // updated_at
                  insertStmt.setString(13, rs.getString("updated_at"))
                  // started_at
                  insertStmt.setString(14, createdAt.toString)
                  // completed_at
                  insertStmt.setString(15, null)
                  // paused_at
                  insertStmt.setString(16, null)
                  // metadata_json
                  insertStmt.setString(17, metadataStr.orNull)
                  // schedule_json
                  insertStmt.setString(18, schedule.asJson.noSpaces)
                  // schedule_state_json
                  insertStmt.setString(19, scheduleState.asJson.noSpaces)
                  // phases_json (empty; normalized to a single phase from goal when read)
                  insertStmt.setString(20, "[]")
                  
                  insertStmt.executeUpdate()
                  migratedCount += 1
                }
              } catch {
                case e: Exception =>
                  logger.warn(s"Skipping periodic initiative during migration: ${e.getMessage}")
              }
            }
            
            insertStmt.close()
            migrateStmt.close()
            
            // The legacy table is renamed only when at least one row migrated; if it is empty or
            // every row was skipped, the whole migration runs again on the next startup.
            if (migratedCount > 0) {
              // Mark as migrated by renaming the legacy table
              val markStmt = conn.createStatement()
              markStmt.executeUpdate("ALTER TABLE periodic_initiatives RENAME TO periodic_initiatives_migrated")
              markStmt.close()
              logger.info(s"Migrated $migratedCount periodic initiatives to unified initiatives table")
            }
          } catch {
            case e: Exception =>
              logger.error(s"Periodic initiative migration failed (non-fatal): ${e.getMessage}", e)
          }
        }
      }
    } catch {
      case e: Exception =>
        logger.warn(s"Periodic initiative migration check failed (non-fatal): ${e.getMessage}", e)
    }
   
    // Normalization of legacy run/scheduled-prefixed initiatives:
    //   - strip every contiguous leading "[Run] " / "[Scheduled] " sequence (applied
    //     iteratively, so nested prefixes are fully stripped)
    //   - set template_id on each stripped row to the earliest-created row with the same
    //     public_key and stripped title that has no template_id (null when none matches)
    try {
      // This runs on every startup; a stripped title no longer matches, so later runs only touch
      // titles that newly start with a prefix. SQLite's LIKE ignores ASCII case by default and
      // gives '[' no special meaning, so a title such as "[run] X" is selected here but left
      // unchanged by the case-sensitive strip below.
      val selectRunRows = conn.prepareStatement(
        "SELECT id, public_key, title FROM initiatives WHERE title LIKE ? OR title LIKE ?"
      )
      selectRunRows.setString(1, "[Run] %")
      selectRunRows.setString(2, "[Scheduled] %")
      val runRowsRs = selectRunRows.executeQuery()
      val runRows = List.newBuilder[(String, String, String)]
      while (runRowsRs.next()) {
        runRows += ((runRowsRs.getString("id"), runRowsRs.getString("public_key"), runRowsRs.getString("title")))
      }
      runRowsRs.close()
      selectRunRows.close()

      val all = runRows.result()
      if (all.nonEmpty) {
        // Rows updated earlier in this loop are visible to later lookups, so a row left without a
        // template_id can itself become the template of a later row, and the result depends on the
        // order the SELECT returned rows in. Excluding the row's own id keeps it from linking to
        // itself; ordering by created_at then id picks one candidate deterministically.
        val findTemplateStmt = conn.prepareStatement("""SELECT id FROM initiatives
          |WHERE public_key = ? AND title = ? AND id <> ? AND template_id IS NULL
          |ORDER BY created_at ASC, id ASC LIMIT 1""".stripMargin)
        val updateRowStmt = conn.prepareStatement(
          "UPDATE initiatives SET title = ?, template_id = ? WHERE id = ?"
        )
        var captured = 0
        for ((initId, publicKey, title) <- all) {
          val runPrefix = "[Run] "
          val scheduledPrefix = "[Scheduled] "
          var stripped = title
          var changed = true
          // Repeat until neither prefix matches, so mixed nesting is handled: "[Run] [Scheduled]
          // [Run] Report" becomes "Report".
          while (changed) {
            changed = false
            if (stripped.startsWith(runPrefix)) {
              stripped = stripped.substring(runPrefix.length)
              changed = true
            }
            if (stripped.startsWith(scheduledPrefix)) {
              stripped = stripped.substring(scheduledPrefix.length)
              changed = true
            }
          }
          findTemplateStmt.setString(1, publicKey)
          findTemplateStmt.setString(2, stripped)
          findTemplateStmt.setString(3, initId)
          val templateRs = findTemplateStmt.executeQuery()
          val resolvedTemplateId = if (templateRs.next()) Some(templateRs.getString("id")) else None
          templateRs.close()

          updateRowStmt.setString(1, stripped)
          // When no template matches, NULL is written, replacing any template_id the row already
          // had.
          updateRowStmt.setString(2, resolvedTemplateId.orNull)
          updateRowStmt.setString(3, initId)
          updateRowStmt.executeUpdate()

          if (resolvedTemplateId.isDefined) captured += 1
        }
        findTemplateStmt.close()
        updateRowStmt.close()
        logger.info(
          s"Normalized ${all.size} legacy run-prefixed initiative row(s): " +
            s"machine prefixes stripped, $captured linked to their template"
        )
      }
    } catch {
      case e: Exception =>
        logger.warn(s"Legacy template-run title normalization failed (non-fatal): ${e.getMessage}", e)
    }

    stmt.close()
    logger.debug("Initiative store schema initialized")

  // --- CRUD Operations ---

  /**
   * Save or update an initiative.
   */
  def saveInitiative(initiative: Initiative): Try[Unit] =
    Using(getConnection()) { conn =>
      // Every column is listed, so REPLACE rewrites the whole row from the object, which SQLite
      // performs as a delete plus insert. 26 columns take 24 placeholders because priority and
      // tags_json are literals.
      val stmt = conn.prepareStatement("""
        INSERT OR REPLACE INTO initiatives
        (id, public_key, title, goal, description, status, priority, llm_priority, plan_json, activities_json,
         progress_json, outcome_json, conversation_id, created_at, updated_at, started_at, completed_at, paused_at,
         tags_json, metadata_json, schedule_json, schedule_state_json, phases_json, persona_id, knowledge_ids_json,
         template_id)
         VALUES (?, ?, ?, ?, ?, ?, 'normal', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '[]', ?, ?, ?, ?, ?, ?, ?)
       """)

      stmt.setString(1, initiative.id)
      stmt.setString(2, initiative.publicKey)
      stmt.setString(3, initiative.title)
      // The goal column mirrors the first phase's goal, or the title when there are no phases;
      // search and the synthesized phase on read both use this column.
      stmt.setString(4, initiative.phases.headOption.map(_.goal).getOrElse(initiative.title))
      stmt.setString(5, initiative.description.orNull)
      stmt.setString(6, initiative.status.toString.toLowerCase)
      // llm_priority
      stmt.setInt(7, initiative.priority)
      stmt.setString(8, initiative.plan.map(_.asJson.noSpaces).orNull)
      stmt.setString(9, initiative.activities.asJson.noSpaces)
      stmt.setString(10, initiative.progress.asJson.noSpaces)
      stmt.setString(11, initiative.outcome.map(_.asJson.noSpaces).orNull)
      stmt.setString(12, initiative.conversationId.orNull)
      stmt.setString(13, initiative.createdAt.toString)
      stmt.setString(14, initiative.updatedAt.toString)
      stmt.setString(15, initiative.startedAt.map(_.toString).orNull)
      stmt.setString(16, initiative.completedAt.map(_.toString).orNull)
      stmt.setString(17, initiative.pausedAt.map(_.toString).orNull)
      // tags_json is legacy: the statement writes '[]'.
      stmt.setString(18, initiative.metadata.map(_.noSpaces).orNull)
      stmt.setString(19, initiative.schedule.map(_.asJson.noSpaces).orNull)
      stmt.setString(20, initiative.scheduleState.map(_.asJson.noSpaces).orNull)
      stmt.setString(21, initiative.phases.asJson.noSpaces)
      stmt.setString(22, initiative.personaId.orNull)
      stmt.setString(23, initiative.knowledgeIds.asJson.noSpaces)
      stmt.setString(24, initiative.templateId.orNull)

      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Get an initiative by ID.
   */
  def findInitiative(id: String): Try[Option[Initiative]] =
    Using(getConnection()) { conn =>
      selectById(conn, id)
    }

  // Like findInitiative, but reuses a caller-supplied connection so multi-statement
  // transactions can read-modify-write without opening concurrent connections.
  private def selectById(conn: Connection, id: String): Option[Initiative] =
    val stmt = conn.prepareStatement("SELECT * FROM initiatives WHERE id = ?")
    stmt.setString(1, id)
    val rs = stmt.executeQuery()

    val result = if (rs.next()) {
      Some(readInitiative(rs))
    } else None

    stmt.close()
    result

  /**
   * List initiatives with optional status filter.
   */
  def listInitiatives(
    publicKey: String,
    status: Option[String],
    limit: Int,
    offset: Int
  ): Try[List[Initiative]] =
    Using(getConnection()) { conn =>
      // Filter semantics:
      //   active    → live work in flight (Active or Paused)
      //   completed → terminal states (Completed, Failed, Cancelled)
      //   scheduled → recurring (non-null schedule)
      //   templates → no template_id, and recurring or concluded
      //   other     → exact status match
      val (statusClause, params) = status match
        case Some("active")    => ("AND (status = ? OR status = ?)", List("active", "paused"))
        case Some("completed") => ("AND (status = ? OR status = ? OR status = ?)", List("completed", "failed", "cancelled"))
        case Some("scheduled") => ("AND schedule_json IS NOT NULL", Nil)
        case Some("templates") => ("AND template_id IS NULL AND (schedule_json IS NOT NULL OR status = ? OR status = ? OR status = ?)", List("completed", "failed", "cancelled"))
        // Any other value is compared exactly with the stored lowercase status, so "Active"
        // matches nothing.
        case Some(s)           => ("AND status = ?", List(s))
        case None              => ("", Nil)

      val stmt = conn.prepareStatement(s"""
        SELECT * FROM initiatives 
        WHERE public_key = ? $statusClause
        ORDER BY updated_at DESC
        LIMIT ? OFFSET ?
      """)

      stmt.setString(1, publicKey)
      // Filter values bind from index 2, then limit and offset follow; for "completed" the three
      // statuses take 2 to 4, limit 5 and offset 6. The clause text comes only from the fixed
      // literals above.
      params.zipWithIndex.foreach { case (p, i) => stmt.setString(2 + i, p) }
      stmt.setInt(2 + params.size, limit)
      stmt.setInt(3 + params.size, offset)

      val rs = stmt.executeQuery()
      val buffer = scala.collection.mutable.ListBuffer[Initiative]()

      while (rs.next()) {
        buffer += readInitiative(rs)
      }

      stmt.close()
      buffer.toList
    }

  /**
   * Search initiatives by text.
   */
  def searchInitiatives(publicKey: String, query: String, limit: Int): Try[List[Initiative]] =
    Using(getConnection()) { conn =>
      val stmt = conn.prepareStatement("""
        SELECT * FROM initiatives
        WHERE public_key = ? AND (title LIKE ? OR goal LIKE ? OR description LIKE ? OR phases_json LIKE ?)
        ORDER BY updated_at DESC
        LIMIT ?
      """)

      // % and _ in the query keep their LIKE meaning, and an empty query matches every row for the
      // key because title is never null. phases_json is matched as raw JSON text, keys included.
      val searchPattern = s"%$query%"
      stmt.setString(1, publicKey)
      stmt.setString(2, searchPattern)
      stmt.setString(3, searchPattern)
      stmt.setString(4, searchPattern)
      stmt.setString(5, searchPattern)
      stmt.setInt(6, limit)

      val rs = stmt.executeQuery()
      val buffer = scala.collection.mutable.ListBuffer[Initiative]()

      while (rs.next()) {
        buffer += readInitiative(rs)
      }

      stmt.close()
      buffer.toList
    }

  /**
   * Update initiative status.
   */
  def updateStatus(id: String, status: InitiativeStatus): Try[Unit] =
    Using(getConnection()) { conn =>
      val now = Instant.now().toString
      // The status decides both the SQL and the parameter positions below: Active clears paused_at
      // with a literal NULL, so id binds at 3; the other statuses bind now at 3 and id at 4. No
      // branch clears completed_at or sets started_at.
      val extraFields = status match
        case InitiativeStatus.Paused =>
          ", paused_at = ?"
        case InitiativeStatus.Completed | InitiativeStatus.Failed | InitiativeStatus.Cancelled =>
          ", completed_at = ?"
        case InitiativeStatus.Active =>
          ", paused_at = NULL"

      val stmt = conn.prepareStatement(s"UPDATE initiatives SET status = ?, updated_at = ?$extraFields WHERE id = ?")

      stmt.setString(1, status.toString.toLowerCase)
      stmt.setString(2, now)

      status match
        case InitiativeStatus.Completed | InitiativeStatus.Failed | InitiativeStatus.Cancelled | InitiativeStatus.Paused =>
          stmt.setString(3, now)
          stmt.setString(4, id)
        case _ =>
          stmt.setString(3, id)

      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Add an activity to an initiative.
   *
   * The read-modify-write runs in one BEGIN IMMEDIATE transaction and is retried
   * via `withBusyRetry` when SQLite reports SQLITE_BUSY.
   */
  def addActivity(id: String, activity: InitiativeStepActivity): Try[Unit] =
    withBusyRetry(() => appendActivityTx(id, activity))

  // Read-then-write the activities list inside one IMMEDIATE transaction. The appended
  // activity's index is the current number of activities, not the inbound activity.index.
  private def appendActivityTx(id: String, activity: InitiativeStepActivity): Try[Unit] =
    withTransaction { conn =>
      val initiative = selectById(conn, id).getOrElse(
        throw new Exception(s"Initiative not found: $id")
      )
      // Assign this activity's index as the current count, so it matches the position it lands at.
      val updated = initiative.activities :+ InitiativeStepActivity.create(
        activity.conversationActivityId,
        activity.stepId,
        activity.description,
        order = initiative.activities.size,
        phaseId = activity.phaseId
      )
      val stmt = conn.prepareStatement("UPDATE initiatives SET activities_json = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, updated.asJson.noSpaces)
      stmt.setString(2, Instant.now().toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Update initiative outcome.
   */
  def updateOutcome(id: String, outcome: InitiativeOutcome): Try[Unit] =
    Using(getConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE initiatives SET outcome_json = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, outcome.asJson.noSpaces)
      stmt.setString(2, Instant.now().toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Update conversation ID for an initiative.
   */
  def updateConversationId(id: String, conversationId: String): Try[Unit] =
    Using(getConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE initiatives SET conversation_id = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, conversationId)
      stmt.setString(2, Instant.now().toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Delete an initiative.
   */
  def deleteInitiative(id: String): Try[Unit] =
    Using(getConnection()) { conn =>
      val stmt = conn.prepareStatement("DELETE FROM initiatives WHERE id = ?")
      stmt.setString(1, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * List all active initiatives with schedule configured.
   */
  def listActiveScheduled(): Try[List[Initiative]] =
    Using(getConnection()) { conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery(
        "SELECT * FROM initiatives WHERE schedule_json IS NOT NULL AND status = 'active'"
      )
      val buffer = scala.collection.mutable.ListBuffer[Initiative]()

      while (rs.next()) {
        buffer += readInitiative(rs)
      }

      stmt.close()
      buffer.toList
    }

  /**
   * List all initiatives with schedule that are due to run.
   * Filters by the schedule state's nextRunAt <= now.
   */
  def listDueSchedules(now: Instant): Try[List[Initiative]] =
    Using(getConnection()) { conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery(
        "SELECT * FROM initiatives WHERE schedule_json IS NOT NULL AND status = 'active' AND schedule_state_json IS NOT NULL"
      )
      val buffer = scala.collection.mutable.ListBuffer[Initiative]()

      while (rs.next()) {
        val initiative = readInitiative(rs)
        // Check if due: nextRunAt <= now
        val isDue = initiative.scheduleState.flatMap(_.nextRunAt).exists(!_.isAfter(now))
        if (isDue) {
          buffer += initiative
        }
      }

      stmt.close()
      buffer.toList
    }

  /**
   * Update schedule configuration for an initiative.
   */
  def updateSchedule(id: String, schedule: InitiativeSchedule): Try[Unit] =
    Using(getConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE initiatives SET schedule_json = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, schedule.asJson.noSpaces)
      stmt.setString(2, Instant.now().toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Update schedule state for an initiative.
   */
  def updateScheduleState(id: String, scheduleState: ScheduleState): Try[Unit] =
    Using(getConnection()) { conn =>
      val stmt = conn.prepareStatement("UPDATE initiatives SET schedule_state_json = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, scheduleState.asJson.noSpaces)
      stmt.setString(2, Instant.now().toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Record a scheduled run: updates schedule state (runCount/successCount/lastRunAt/recentExecutions/nextRunAt).
   * Calculates nextRunAt from the schedule after recording the execution.
   * Retried via `withBusyRetry` on SQLITE_BUSY.
   */
  def recordRun(id: String, executionHistory: ExecutionHistory, success: Boolean): Try[Unit] =
    withBusyRetry(() => recordRunTx(id, success, executionHistory))

  /** True when the failure is the SQLite contention error (SQLITE_BUSY). */
  private def isBusyError(e: Throwable): Boolean =
    // Contention is recognised only by the text "SQLITE_BUSY" in the exception message; a null
    // message never counts.
    e.getMessage != null && e.getMessage.contains("SQLITE_BUSY")

  /**
   * Retry a fallible DB read-modify-write tx on SQLITE_BUSY: up to 3 retries with a
   * 50ms × attempt backoff.
   */
  private def withBusyRetry[T](op: () => Try[T]): Try[T] =
    var last = op()
    var attempt = 0
    // op runs at most four times: once, then up to three retries after sleeping 50, 100 and 150 ms
    // (300 ms in all) on the calling thread. Any non-busy failure is returned at once.
    while attempt < 3 && last.isFailure do
      last match
        case scala.util.Failure(e) if isBusyError(e) =>
          attempt += 1
          logger.warn(s"SQLite busy, retry attempt $attempt/3")
          Thread.sleep(50L * attempt)
          last = op()
        case _ => attempt = 3 // non-busy failure, stop retry
    last

  /**
   * Run a callback in a single SQLite `BEGIN IMMEDIATE` transaction on one connection.
   *
   * `BEGIN IMMEDIATE` takes the write lock up front, so the read-modify-write is one
   * atomic unit and a concurrent writer fails with SQLITE_BUSY instead of interleaving.
   * On success we `COMMIT`; on failure we `ROLLBACK` to release the lock.
   */
  private def withTransaction[T](f: Connection => T): Try[T] =
    Using(getConnection()) { conn =>
      val b = conn.createStatement()
      // If BEGIN IMMEDIATE itself meets a held write lock it throws here, before the rollback
      // block; Using turns that into a Failure that withBusyRetry can retry.
      b.execute("BEGIN IMMEDIATE")
      b.close()
      try
        val result = f(conn)
        val c = conn.createStatement()
        c.execute("COMMIT")
        c.close()
        result
      catch
        case e: Exception =>
          try
            val r = conn.createStatement()
            r.execute("ROLLBACK")
            r.close()
          catch case _: Exception => () // best-effort release of the write lock
          // Rethrow after the rollback so Using returns a Failure and still closes the connection.
          throw e
    }

  /**
   * Transaction body for [[recordRun]]. Rebuilds the schedule state from the
   * current row (single writer inside the txn, so no merge needed).
   */
  private def recordRunTx(id: String, success: Boolean, executionHistory: ExecutionHistory): Try[Unit] =
    withTransaction { conn =>
      val initiative = selectById(conn, id).getOrElse(
        throw new Exception(s"Initiative not found: $id")
      )
      // A row with no or unreadable schedule state starts from the counters of a fresh
      // ScheduleState().
      val currentState = initiative.scheduleState.getOrElse(ScheduleState())
      val newRunCount = currentState.runCount + 1
      val newSuccessCount = if (success) currentState.successCount + 1 else currentState.successCount
      val newFailureCount = if (!success) currentState.failureCount + 1 else currentState.failureCount
      val now = Instant.now()
      // Newest execution first, keeping at most the 10 most recent.
      val newExecutions = (executionHistory :: currentState.recentExecutions).take(10)
      // The next run is computed from this method's clock at recording time, not from the
      // execution's own times. Without a schedule nextRunAt becomes None, and listDueSchedules
      // never returns the row again.
      val newNextRunAt = initiative.schedule.map(_.nextRunTime(now))

      val newState = ScheduleState(
        lastRunAt = Some(now),
        nextRunAt = newNextRunAt,
        runCount = newRunCount,
        successCount = newSuccessCount,
        failureCount = newFailureCount,
        recentExecutions = newExecutions
      )

      val stmt = conn.prepareStatement("UPDATE initiatives SET schedule_state_json = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, newState.asJson.noSpaces)
      stmt.setString(2, now.toString)
      stmt.setString(3, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Update a specific phase within an initiative.
   *
   * Inside one `BEGIN IMMEDIATE` transaction this:
   * 1. Reads current initiative (with phases)
   * 2. Finds the phase at provided index
   * 3. Updates the phase's status/outcome/plan/progress
   * 4. Recalculates overall progress from all phases
   * 5. Writes updated phases + progress back
   *
   * Retried via `withBusyRetry` on SQLITE_BUSY.
   */
  def updatePhase(
    id: String,
    phaseIndex: Int,
    status: Option[InitiativePhaseStatus],
    outcome: Option[InitiativeOutcome],
    plan: Option[InitiativePlan],
    progress: Option[InitiativeProgress]
  ): Try[Unit] =
    withBusyRetry(() => updatePhaseTx(id, phaseIndex, status, outcome, plan, progress))

  // Transaction body for [[updatePhase]]. Rebuilds the phase list from the current row
  // (single writer inside the txn), recalculates progress, and writes the row back.
  private def updatePhaseTx(
    id: String,
    phaseIndex: Int,
    status: Option[InitiativePhaseStatus],
    outcome: Option[InitiativeOutcome],
    plan: Option[InitiativePlan],
    progress: Option[InitiativeProgress]
  ): Try[Unit] =
    withTransaction { conn =>
      val initiative = selectById(conn, id).getOrElse(
        throw new Exception(s"Initiative not found: $id")
      )

      // Validate phase index
      if (phaseIndex < 0 || phaseIndex >= initiative.phases.size) {
        // The check runs before any write, so a bad index leaves the row untouched and the
        // transaction rolls back; this failure is not a busy error, so it is not retried.
        throw new Exception(s"Invalid phase index $phaseIndex for initiative $id with ${initiative.phases.size} phases")
      }

      // Get current phase
      val current = initiative.phases(phaseIndex)

      // Build updated phase with provided overrides
      val updatedPhase = InitiativePhase(
        id = current.id,
        goal = current.goal,
        description = current.description,
        status = status.getOrElse(current.status),
        plan = plan.orElse(current.plan),
        progress = progress.getOrElse(current.progress),
        outcome = outcome.orElse(current.outcome),
        order = current.order,
        instruments = current.instruments,
        personaId = current.personaId,
        knowledgeIds = current.knowledgeIds
      )

      // Build updated phases list
      val updatedPhases = initiative.phases.updated(phaseIndex, updatedPhase)

      // Calculate overall progress from phases
      val overallProgress = if (updatedPhases.isEmpty) {
        InitiativeProgress.empty
      } else {
        val completedActivities = updatedPhases.map(_.progress.completedActivities).sum
        // A phase that reports more completed than total activities counts its completed figure,
        // so the sum never shows fewer total than completed activities; a phase at 5 completed of
        // 3 adds 5.
        val totalActivities = updatedPhases.map(p => math.max(p.progress.totalActivities, p.progress.completedActivities)).sum
        val completedSteps = updatedPhases.map(_.progress.completedSteps).sum
        val totalSteps = updatedPhases.map(_.progress.totalSteps).sum
        // Each phase weighs the same regardless of its size; Completed and Skipped phases count as
        // 100, the rest use their own percentage. Example: Completed, Skipped, 40 and 20 give (100
        // + 100 + 40 + 20) / 4 = 65.
        val percentage = updatedPhases.map { p =>
          // Completed and skipped phases count as 100%
          if (p.status == InitiativePhaseStatus.Completed || p.status == InitiativePhaseStatus.Skipped) 100
          else p.progress.percentage
        }.sum / updatedPhases.size

        InitiativeProgress(
          completedActivities,
          totalActivities,
          completedSteps,
          totalSteps,
          percentage
        )
      }

      // Update both phases and progress
      val stmt = conn.prepareStatement("UPDATE initiatives SET phases_json = ?, progress_json = ?, updated_at = ? WHERE id = ?")
      stmt.setString(1, updatedPhases.asJson.noSpaces)
      stmt.setString(2, overallProgress.asJson.noSpaces)
      stmt.setString(3, Instant.now().toString)
      stmt.setString(4, id)
      stmt.executeUpdate()
      stmt.close()
    }

  /**
   * Read initiative from ResultSet.
   */
  private def readInitiative(rs: ResultSet): Initiative =
    val planJson = Option(rs.getString("plan_json"))
    val activitiesJson = rs.getString("activities_json")
    val progressJson = rs.getString("progress_json")
    val outcomeJson = Option(rs.getString("outcome_json"))
    val metadataJson = Option(rs.getString("metadata_json"))
    val scheduleJson = Option(rs.getString("schedule_json"))
    val scheduleStateJson = Option(rs.getString("schedule_state_json"))
    val phasesJson = Option(rs.getString("phases_json"))
    val personaId = Option(rs.getString("persona_id"))

    val schedule = scheduleJson.flatMap(s => decode[InitiativeSchedule](s).toOption)
    val scheduleState = scheduleStateJson.flatMap(s => decode[ScheduleState](s).toOption)

    val goal = Option(rs.getString("goal")).getOrElse("")

    // An empty or unreadable phases_json yields one synthesized phase built from the goal column,
    // so every initiative read here has at least one phase. Its id is a fresh random UUID on each
    // read until a write such as saveInitiative or updatePhase stores the phases.
    val phases = decode[List[InitiativePhase]](phasesJson.getOrElse("[]")).getOrElse(Nil) match
      case Nil =>
        logger.debug(s"Legacy single-goal initiative normalized to one phase (id=${rs.getString("id")})")
        List(InitiativePhase(
          id = UUID.randomUUID().toString,
          goal = goal,
          order = 0
        ))
      case ps => ps

    // A missing or unreadable knowledge_ids_json gives an empty list.
    val knowledgeIds = decode[List[String]](Option(rs.getString("knowledge_ids_json")).getOrElse("[]")).getOrElse(Nil)

    // Unreadable JSON columns fall back without error (activities to Nil, progress to empty, plan,
    // outcome, schedule and state to None), and saving the result writes those fallbacks over the
    // stored text. Timestamps are parsed strictly, so a bad created_at or updated_at makes the
    // whole read throw.
    Initiative(
      id = rs.getString("id"),
      publicKey = rs.getString("public_key"),
      title = rs.getString("title"),
      description = Option(rs.getString("description")),
      status = parseStatus(rs.getString("status")),
      plan = planJson.flatMap(s => decode[InitiativePlan](s).toOption),
      activities = decode[List[InitiativeStepActivity]](activitiesJson).getOrElse(Nil),
      progress = decode[InitiativeProgress](progressJson).getOrElse(
        InitiativeProgress.empty
      ),
      outcome = outcomeJson.flatMap(s => decode[InitiativeOutcome](s).toOption),
      conversationId = Option(rs.getString("conversation_id")),
      createdAt = Instant.parse(rs.getString("created_at")),
      updatedAt = Instant.parse(rs.getString("updated_at")),
      startedAt = Option(rs.getString("started_at")).map(Instant.parse),
      completedAt = Option(rs.getString("completed_at")).map(Instant.parse),
      pausedAt = Option(rs.getString("paused_at")).map(Instant.parse),
      metadata = metadataJson.flatMap(s => io.circe.parser.parse(s).toOption),
      attachments = Nil,
      phases = phases,
      schedule = schedule,
      scheduleState = scheduleState,
      personaId = personaId,
      priority = rs.getInt("llm_priority"),
      knowledgeIds = knowledgeIds,
      templateId = Option(rs.getString("template_id"))
    )

  private def parseStatus(s: String): InitiativeStatus =
    s.toLowerCase match
      case "active" => InitiativeStatus.Active
      case "completed" => InitiativeStatus.Completed
      case "failed" => InitiativeStatus.Failed
      case "paused" => InitiativeStatus.Paused
      case "cancelled" => InitiativeStatus.Cancelled
      // Values are lowercased first; anything unrecognised reads as Active.
      case _ => InitiativeStatus.Active
