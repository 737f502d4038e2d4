/*
 * Persists authentication and per-user data in SQLite through a shared connection pool:
 * identities, login sessions, challenge nonces, per-user instructions, usage statistics, key/value
 * settings, agent profile fields and custom role definitions. Constructing the store creates or
 * migrates every table and index, then gives an existing local-admin identity a default username
 * and password hash where those are missing, so the tables exist by the time any instance method
 * runs. Each public method borrows its own connection for one statement or a short series of them
 * and reports the outcome as a Try, so database errors arrive as Failure values rather than thrown
 * exceptions. Rows are turned back into Identity, Session and CustomRole values by the private
 * mappers at the end. Timestamps are stored as Instant text, and role or grant sets as
 * comma-joined text. Only recordUsage groups its reads and writes into an explicit transaction.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.parse
import io.circe.syntax.*

import java.sql.ResultSet
import java.time.Instant
import scala.util.{Try, Using}

/** SQLite-backed session persistence.
  *
  * Manages the `identities`, `sessions`, and `challenges` tables along with per-user instructions,
  * usage stats, settings, the agent profile, and custom roles.
  *
  * @param pool
  *   the shared SQLite connection pool
  */
class SessionStore(pool: DatabasePool) extends LazyLogging:

  /* ── Schema initialization ── */

  Using(openConnection()): conn =>
    // One Statement is reused for every DDL and migration step below, and the order matters: the
    // username column has to be added before its unique index is created further down.
    val stmt = conn.createStatement()
    // CREATE TABLE IF NOT EXISTS lets this block run on every start. The ALTERs after it add
    // columns this original definition lacks, so a fresh database and an older one end up with the
    // same shape.
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS identities (
          public_key TEXT PRIMARY KEY,
          display_name TEXT,
          roles TEXT NOT NULL,
          status TEXT NOT NULL,
          created_at TEXT NOT NULL
        )
      """
    )
    /* Migration: add username, password_hash, and custom_role_id columns if missing. */
    try stmt.executeUpdate("ALTER TABLE identities ADD COLUMN username TEXT")
    catch case _: org.sqlite.SQLiteException => ()
    // SQLite reports a duplicate-column error when the column already exists, and catching
    // SQLiteException turns each of these ALTERs into a no-op on the second and later runs.
    try stmt.executeUpdate("ALTER TABLE identities ADD COLUMN password_hash TEXT")
    catch case _: org.sqlite.SQLiteException => ()
    // custom_role_id links an identity to a custom_roles id. It is nullable, and
    // clearCustomRoleFromIdentities sets it back to NULL.
    try stmt.executeUpdate("ALTER TABLE identities ADD COLUMN custom_role_id TEXT")
    catch case _: org.sqlite.SQLiteException => ()
    /* Migration: add priority column if missing. */
    try stmt.executeUpdate("ALTER TABLE identities ADD COLUMN priority INTEGER NOT NULL DEFAULT 1")
    catch case _: org.sqlite.SQLiteException => ()
    // SQLite treats NULLs as distinct in a unique index, so any number of identities can lack a
    // username. Non-null usernames must be unique with exact case.
    stmt.executeUpdate(
      """
        CREATE UNIQUE INDEX IF NOT EXISTS idx_identities_username ON identities(username)
      """
    )
    // token_hash is UNIQUE and indexed below, which makes findSessionByTokenHash a single-row
    // lookup. SQLite enforces the declared foreign key only when foreign key checks are enabled on
    // the connection.
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS sessions (
          id TEXT PRIMARY KEY,
          public_key TEXT NOT NULL,
          status TEXT NOT NULL,
          token_hash TEXT NOT NULL UNIQUE,
          created_at TEXT NOT NULL,
          expires_at TEXT NOT NULL,
          last_activity_at TEXT NOT NULL,
          FOREIGN KEY (public_key) REFERENCES identities(public_key)
        )
      """
    )
    // Backs the token-hash lookup in findSessionByTokenHash.
    stmt.executeUpdate(
      """
        CREATE INDEX IF NOT EXISTS idx_sessions_token_hash ON sessions(token_hash)
      """
    )
    // Backs the per-key session queries in countActiveSessions, expireOldSessions and
    // deleteIdentityData.
    stmt.executeUpdate(
      """
        CREATE INDEX IF NOT EXISTS idx_sessions_public_key ON sessions(public_key)
      """
    )
    // Challenges carry only the nonce and its expiry text. Rows are removed one at a time by
    // deleteChallenge or in bulk by deleteExpiredChallenges.
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS challenges (
          challenge TEXT PRIMARY KEY,
          expires_at TEXT NOT NULL
        )
      """
    )
    // public_key is the primary key, so each user has at most one instructions row, and
    // saveUserInstructions relies on this for INSERT OR REPLACE to overwrite.
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS user_instructions (
          public_key TEXT PRIMARY KEY,
          instructions TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          FOREIGN KEY (public_key) REFERENCES identities(public_key)
        )
      """
    )
    // usage_stats_json holds the circe-encoded UsageStats, and activity_count is raised only by
    // successful recordUsage calls. The ON CONFLICT(public_key) upsert in recordUsage needs this
    // primary key.
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS user_usage_stats (
          public_key TEXT PRIMARY KEY,
          usage_stats_json TEXT NOT NULL,
          activity_count INTEGER NOT NULL DEFAULT 0,
          updated_at TEXT NOT NULL,
          FOREIGN KEY (public_key) REFERENCES identities(public_key)
        )
      """
    )
    // agent_profile has no user column: it is one global key/value map shared by all identities.
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS agent_profile (
          key TEXT PRIMARY KEY,
          value TEXT NOT NULL,
          updated_at TEXT NOT NULL
        )
      """
    )
    /* Open-ended per-user key/value settings. */
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS user_settings (
          public_key TEXT NOT NULL,
          key TEXT NOT NULL,
          value TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          PRIMARY KEY (public_key, key),
          FOREIGN KEY (public_key) REFERENCES identities(public_key)
        )
      """
    )
    /* Custom role definitions with granular RoleConfig grants. */
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS custom_roles (
          id TEXT PRIMARY KEY,
          name TEXT NOT NULL UNIQUE,
          description TEXT NOT NULL DEFAULT '',
          allowed_instruments TEXT NOT NULL DEFAULT '',
          allowed_categories TEXT NOT NULL DEFAULT '',
          allowed_origins TEXT NOT NULL DEFAULT '',
          max_risk_level TEXT NOT NULL DEFAULT 'NetworkWrite'
        )
      """
    )
    // With name unique, saveCustomRole fails when a role is given the name of a different role,
    // because its upsert resolves conflicts only on id.
    stmt.executeUpdate(
      """
        CREATE UNIQUE INDEX IF NOT EXISTS idx_custom_roles_name ON custom_roles(name)
      """
    )
    /* Access model columns on custom_roles. Idempotent ALTERs; duplicate-column errors are
     * swallowed like the identities migrations above. */
    try stmt.executeUpdate("ALTER TABLE custom_roles ADD COLUMN access_mode TEXT")
    catch case _: org.sqlite.SQLiteException => ()
    // These later columns default to the empty string, so rows from before the migration read back
    // as empty sets. access_mode has no default and stays NULL on old rows, which mapCustomRole
    // turns into "allowlist".
    try stmt.executeUpdate("ALTER TABLE custom_roles ADD COLUMN denied_instruments TEXT NOT NULL DEFAULT ''")
    catch case _: org.sqlite.SQLiteException => ()
    try stmt.executeUpdate("ALTER TABLE custom_roles ADD COLUMN disabled_features TEXT NOT NULL DEFAULT ''")
    catch case _: org.sqlite.SQLiteException => ()
    try stmt.executeUpdate("ALTER TABLE custom_roles ADD COLUMN allowed_personas TEXT NOT NULL DEFAULT ''")
    catch case _: org.sqlite.SQLiteException => ()
    /* Ensure local-admin identity has a username and password_hash. */
    val identityCheck = conn.prepareStatement(
      "SELECT username, password_hash FROM identities WHERE public_key = ?"
    )
    // The default-credential step touches only the local-admin row and only when that row exists;
    // if it is absent, nothing is created here.
    identityCheck.setString(1, "local-admin")
    val rs = identityCheck.executeQuery()
    if rs.next() then
      // Option(...) maps SQL NULL to None, so only missing values are filled in; a username or
      // password already set on local-admin is kept.
      val currentUsername     = Option(rs.getString("username"))
      val currentPasswordHash = Option(rs.getString("password_hash"))
      if currentUsername.isEmpty then
        val updateStmt =
          conn.prepareStatement("UPDATE identities SET username = ? WHERE public_key = ?")
        updateStmt.setString(1, "admin")
        updateStmt.setString(2, "local-admin")
        updateStmt.executeUpdate()
        updateStmt.close()
        logger.warn("MIGRATION: Default username 'admin' assigned to local-admin identity for multi-user login")
      if currentPasswordHash.isEmpty then
        // The literal password is passed through PasswordHasher first, so the column receives a
        // hash rather than the plain text.
        val defaultHash = PasswordHasher.hashPassword("admin")
        val updateStmt  = conn.prepareStatement("UPDATE identities SET password_hash = ? WHERE public_key = ?")
        updateStmt.setString(1, defaultHash)
        updateStmt.setString(2, "local-admin")
        updateStmt.executeUpdate()
        updateStmt.close()
        logger.warn("MIGRATION: Default password 'admin' has been set for the local-admin identity. Please change it immediately.")
    // The ResultSet belongs to this statement and is released with it.
    identityCheck.close()
    logger.debug("Session store initialized")
  .recover: err =>
    // A failure anywhere in schema setup or the admin migration is logged here together with its
    // stack trace.
    logger.error("Failed to initialize session store: {}", err.getMessage, err)
    throw err

  /**
   * Each call takes a fresh connection from the pool's data source. Every caller wraps it in
   * Using, so the connection is closed when the block ends, on success or on failure.
   */
  private def openConnection() =
    pool.ds.getConnection()

  /* ── Challenge operations ── */

  /** Save a new challenge nonce with its expiration time. */
  def saveChallenge(challenge: String, expiresAt: Instant): Try[Unit] =
    // Because of INSERT OR REPLACE, saving the same nonce twice leaves one row with the newer
    // expiry.
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "INSERT OR REPLACE INTO challenges (challenge, expires_at) VALUES (?, ?)"
      )
      stmt.setString(1, challenge)
      // Instants are stored as ISO-8601 text from Instant.toString and read back with
      // Instant.parse, and every table in this store follows the same pairing.
      stmt.setString(2, expiresAt.toString)
      stmt.executeUpdate()

  /** Look up a challenge nonce. */
  def findChallenge(challenge: String): Try[Option[Challenge]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT challenge, expires_at FROM challenges WHERE challenge = ?"
      )
      stmt.setString(1, challenge)
      val rs = stmt.executeQuery()
      // Expiry is not checked here; the returned Challenge carries expiresAt, so the caller
      // decides whether it is still valid.
      if rs.next() then
        Some(
          Challenge(
            challenge = rs.getString("challenge"),
            expiresAt = Instant.parse(rs.getString("expires_at"))
          )
        )
      else None

  /** Delete a challenge after it has been consumed. */
  def deleteChallenge(challenge: String): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("DELETE FROM challenges WHERE challenge = ?")
      stmt.setString(1, challenge)
      stmt.executeUpdate()

  /** Delete expired challenges. */
  def deleteExpiredChallenges(): Try[Int] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("DELETE FROM challenges WHERE expires_at < ?")
      // The cutoff is the current time in the same Instant.toString form as the stored values, so
      // SQLite compares the two as strings. The returned Int is the number of rows deleted.
      stmt.setString(1, Instant.now().toString)
      stmt.executeUpdate()

  /* ── Identity operations ── */

  /** Look up an identity by public key. */
  def findIdentity(publicKey: String): Try[Option[Identity]] =
    Using(openConnection()): conn =>
      // SELECT * is needed because mapIdentity reads columns by name, including those added by the
      // migrations.
      val stmt = conn.prepareStatement("SELECT * FROM identities WHERE public_key = ?")
      stmt.setString(1, publicKey)
      val rs = stmt.executeQuery()
      if rs.next() then Some(mapIdentity(rs))
      else None

  /** Save or update an identity. */
  def saveIdentity(identity: Identity): Try[Unit] =
    Using(openConnection()): conn =>
      // INSERT OR REPLACE resolves a clash on either the primary key or the unique username index
      // by deleting the existing clashing row and then inserting this one. Every column is
      // therefore rewritten from the Identity, and nothing from the old row survives.
      val stmt = conn.prepareStatement(
        """
        INSERT OR REPLACE INTO identities (public_key, display_name, roles, status, created_at, username, password_hash, custom_role_id, priority)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
      """
      )
      stmt.setString(1, identity.publicKey)
      // Option fields become SQL NULL through orNull, and mapIdentity turns those NULLs back into
      // None.
      stmt.setString(2, identity.displayName.orNull)
      // Roles are stored as their enum names joined by commas, so a two-role set becomes "A,B", in
      // the Set's iteration order. mapIdentity splits this text and matches each name ignoring
      // case.
      stmt.setString(3, identity.roles.map(_.toString).mkString(","))
      stmt.setString(4, identity.status.toString)
      stmt.setString(5, identity.createdAt.toString)
      stmt.setString(6, identity.username.orNull)
      stmt.setString(7, identity.passwordHash.orNull)
      stmt.setString(8, identity.customRoleId.orNull)
      stmt.setInt(9, identity.priority)
      stmt.executeUpdate()

  /** Count total enrolled identities. */
  def countIdentities(): Try[Int] =
    Using(openConnection()): conn =>
      // COUNT(*) always yields exactly one row, so calling next without checking its result is
      // enough. The same holds for the other count queries below.
      val rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM identities")
      rs.next()
      rs.getInt(1)

  /* ── Session operations ── */

  /** Look up a session by its token hash. */
  def findSessionByTokenHash(tokenHash: String): Try[Option[Session]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("SELECT * FROM sessions WHERE token_hash = ?")
      stmt.setString(1, tokenHash)
      val rs = stmt.executeQuery()
      // token_hash is unique, so at most one row can match.
      if rs.next() then Some(SessionStore.mapSession(rs))
      else None

  /** Save a new session. */
  def saveSession(session: Session): Try[Unit] =
    Using(openConnection()): conn =>
      // INSERT OR REPLACE overwrites by id. A different id carrying the same token hash would also
      // replace the row holding that hash, because token_hash is unique.
      val stmt = conn.prepareStatement(
        """
        INSERT OR REPLACE INTO sessions (id, public_key, status, token_hash, created_at, expires_at, last_activity_at)
        VALUES (?, ?, ?, ?, ?, ?, ?)
      """
      )
      stmt.setString(1, session.id)
      stmt.setString(2, session.publicKey)
      stmt.setString(3, session.status.toString)
      stmt.setString(4, session.tokenHash)
      stmt.setString(5, session.createdAt.toString)
      stmt.setString(6, session.expiresAt.toString)
      stmt.setString(7, session.lastActivityAt.toString)
      stmt.executeUpdate()

  /** Update a session's status (e.g. revoke it). */
  def updateSessionStatus(id: String, status: SessionStatus): Try[Unit] =
    Using(openConnection()): conn =>
      // The current status is not checked, and an unknown id updates no rows without raising an
      // error.
      val stmt = conn.prepareStatement("UPDATE sessions SET status = ? WHERE id = ?")
      stmt.setString(1, status.toString)
      stmt.setString(2, id)
      stmt.executeUpdate()

  /** Extend a session's expiration and update last activity time. */
  def extendSession(id: String, lastActivityAt: Instant, expiresAt: Instant): Try[Unit] =
    Using(openConnection()): conn =>
      // Only the two timestamps move and the status stays as it is, so a session already marked
      // Expired remains Expired after this call.
      val stmt = conn.prepareStatement(
        "UPDATE sessions SET last_activity_at = ?, expires_at = ? WHERE id = ?"
      )
      stmt.setString(1, lastActivityAt.toString)
      stmt.setString(2, expiresAt.toString)
      stmt.setString(3, id)
      stmt.executeUpdate()

  /** Mark all but the `keep` most recent active sessions for a key as expired. */
  def expireOldSessions(publicKey: String, keep: Int): Try[Unit] =
    Using(openConnection()): conn =>
      // LIMIT -1 means no limit in SQLite, so OFFSET skips the newest keep active sessions and the
      // subquery returns all the older ones. id DESC breaks ties between equal created_at values,
      // so which sessions survive is deterministic.
      val stmt = conn.prepareStatement(
        "UPDATE sessions SET status = 'Expired' WHERE id IN (SELECT id FROM sessions WHERE public_key = ? AND status = 'Active' ORDER BY created_at DESC, id DESC LIMIT -1 OFFSET ?)"
      )
      stmt.setString(1, publicKey)
      // A negative keep is clamped to 0, which expires every active session for the key. Example:
      // with five active sessions and keep = 2, the two newest stay Active and the other three are
      // marked Expired.
      stmt.setInt(2, math.max(keep, 0))
      stmt.executeUpdate()

  /** Query sessions with optional status filter, ordered by most recent first. */
  def listSessions(status: Option[SessionStatus], limit: Int): Try[List[Session]] =
    Using(openConnection()): conn =>
      // Two statements are needed because the WHERE clause, and with it the placeholder positions,
      // differ. limit binds to parameter 2 in the first and parameter 1 in the second.
      val stmt = status match
        case Some(s) =>
          val st = conn.prepareStatement(
            "SELECT * FROM sessions WHERE status = ? ORDER BY created_at DESC LIMIT ?"
          )
          st.setString(1, s.toString)
          // limit is passed through unchanged: SQLite treats a negative LIMIT as no limit, and a
          // limit of 0 returns an empty list.
          st.setInt(2, limit)
          st
        case None =>
          val st = conn.prepareStatement(
            "SELECT * FROM sessions ORDER BY created_at DESC LIMIT ?"
          )
          st.setInt(1, limit)
          st
      val rs = stmt.executeQuery()
      // Iterator.continually with takeWhile(_.next()) advances the cursor before each row is
      // mapped and stops after the last row. toList forces every row to be read while the
      // connection is still open inside Using.
      Iterator.continually(rs).takeWhile(_.next()).map(SessionStore.mapSession).toList

  /** Count sessions with optional status filter (mirrors [[listSessions]] WHERE clause). */
  def countSessions(status: Option[SessionStatus]): Try[Int] =
    Using(openConnection()): conn =>
      val stmt = status match
        case Some(_) =>
          conn.prepareStatement("SELECT COUNT(*) FROM sessions WHERE status = ?")
        case None =>
          conn.prepareStatement("SELECT COUNT(*) FROM sessions")
      // The parameter is bound only when a status filter is given, matching the statement chosen
      // above, which is the only one with a placeholder.
      status.foreach(s => stmt.setString(1, s.toString))
      val rs = stmt.executeQuery()
      rs.next()
      rs.getInt(1)

  /** Count active sessions for a key. */
  def countActiveSessions(publicKey: String): Try[Int] =
    Using(openConnection()): conn =>
      // The literal 'Active' must equal the SessionStatus case name that toString writes, and the
      // same applies to 'Expired' in the updates.
      val stmt = conn.prepareStatement(
        "SELECT COUNT(*) FROM sessions WHERE public_key = ? AND status = 'Active'"
      )
      stmt.setString(1, publicKey)
      val rs = stmt.executeQuery()
      rs.next()
      rs.getInt(1)

  /** Expire all sessions past their expiration time. */
  def expireStaleSessions(): Try[Int] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "UPDATE sessions SET status = 'Expired' WHERE status = 'Active' AND expires_at < ?"
      )
      // Only Active rows are touched, so sessions in any other status keep it. The result is the
      // number of sessions moved to Expired.
      stmt.setString(1, Instant.now().toString)
      stmt.executeUpdate()

  /* ── User instruction operations ── */

  /** Look up per-user custom instructions. Returns None if no instructions are set. */
  def findUserInstructions(publicKey: String): Try[Option[String]] =
    Using(openConnection()): conn =>
      val stmt =
        conn.prepareStatement("SELECT instructions FROM user_instructions WHERE public_key = ?")
      stmt.setString(1, publicKey)
      val rs = stmt.executeQuery()
      // A missing row gives None rather than an empty string, so "never set" stays distinguishable
      // from an empty instruction text.
      if rs.next() then Some(rs.getString("instructions"))
      else None

  /** Save or update per-user custom instructions. */
  def saveUserInstructions(publicKey: String, instructions: String): Try[Unit] =
    Using(openConnection()): conn =>
      // public_key is the primary key, so this replaces any earlier instructions for the user and
      // refreshes updated_at.
      val stmt = conn.prepareStatement(
        "INSERT OR REPLACE INTO user_instructions (public_key, instructions, updated_at) VALUES (?, ?, ?)"
      )
      stmt.setString(1, publicKey)
      stmt.setString(2, instructions)
      stmt.setString(3, Instant.now().toString)
      stmt.executeUpdate()

  /** Delete per-user instructions. */
  def deleteUserInstructions(publicKey: String): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("DELETE FROM user_instructions WHERE public_key = ?")
      stmt.setString(1, publicKey)
      stmt.executeUpdate()

  /** Batch-load all user instructions. Returns publicKey -> instructions map. */
  def loadAllUserInstructions(): Try[Map[String, String]] =
    Using(openConnection()): conn =>
      val stmt = conn.createStatement()
      val rs   = stmt.executeQuery("SELECT public_key, instructions FROM user_instructions")
      val builder = Map.newBuilder[String, String]
      // public_key is the table's primary key, so no row is lost to a duplicate map key.
      while rs.next() do builder += (rs.getString("public_key") -> rs.getString("instructions"))
      builder.result()

  /* ── User usage stats ── */

  /** Load a user's accumulated usage stats and activity count. */
  def loadUsageStats(publicKey: String): Try[(UsageStats, Int)] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT usage_stats_json, activity_count FROM user_usage_stats WHERE public_key = ?"
      )
      stmt.setString(1, publicKey)
      val rs = stmt.executeQuery()
      if rs.next() then
        // A NULL column, or JSON that fails to parse or decode as UsageStats, falls back to
        // UsageStats.empty, and the activity count is still read from the row.
        val stats = Option(rs.getString("usage_stats_json"))
          .flatMap(json => parse(json).flatMap(_.as[UsageStats]).toOption)
          .getOrElse(UsageStats.empty)
        (stats, rs.getInt("activity_count"))
      else (UsageStats.empty, 0)

  /** Record usage for a user: atomically merge usage into the stored stats and increment their
    * activity count. Returns the updated accumulated usage.
    *
    * Wrapped in a BEGIN IMMEDIATE/COMMIT transaction so that reading the current row, merging, and
    * upserting succeeds or fails as a unit.
    */
  def recordUsage(
    publicKey: String,
    usage: UsageStats,
    success: Boolean
  ): Try[UsageStats] =
    Using(openConnection()): conn =>
      // BEGIN IMMEDIATE: acquires the write lock up front, so the read-modify-write below
      // serializes cleanly across concurrent calls.
      val begin = conn.createStatement()
      begin.execute("BEGIN IMMEDIATE")
      begin.close()
      // Everything from the SELECT to the COMMIT sits inside this try, so any failure reaches the
      // ROLLBACK branch and the write lock is released before the connection is closed.
      try
        val select = conn.prepareStatement(
          "SELECT usage_stats_json, activity_count FROM user_usage_stats WHERE public_key = ?"
        )
        select.setString(1, publicKey)
        val rs = select.executeQuery()
        // Same decoding fallback as loadUsageStats: an unreadable stored value restarts the
        // accumulation from UsageStats.empty instead of failing the call.
        val (current, count) =
          if rs.next() then
            val stats = Option(rs.getString("usage_stats_json"))
              .flatMap(json => parse(json).flatMap(_.as[UsageStats]).toOption)
              .getOrElse(UsageStats.empty)
            (stats, rs.getInt("activity_count"))
          else (UsageStats.empty, 0)
        select.close()

        // Usage is merged even when success is false; only the activity count depends on success.
        // Example: with a stored count of 4, success = false keeps the count at 4 while still
        // adding the new usage, and success = true gives 5.
        val updated  = current.plus(usage)
        val newCount = if success then count + 1 else count
        // The upsert writes the complete merged JSON and the new count. ON CONFLICT updates the
        // existing row in place instead of deleting and reinserting it.
        val upsert   = conn.prepareStatement(
          """INSERT INTO user_usage_stats (public_key, usage_stats_json, activity_count, updated_at)
          VALUES (?, ?, ?, ?)
          ON CONFLICT(public_key) DO UPDATE SET usage_stats_json = excluded.usage_stats_json,
            activity_count = excluded.activity_count, updated_at = excluded.updated_at"""
        )
        upsert.setString(1, publicKey)
        upsert.setString(2, updated.asJson.noSpaces)
        upsert.setInt(3, newCount)
        upsert.setString(4, Instant.now().toString)
        upsert.executeUpdate()
        upsert.close()

        val commit = conn.createStatement()
        commit.execute("COMMIT")
        commit.close()
        // The returned value is the merged running total after this call, not the usage that was
        // passed in.
        updated
      catch
        case e: Exception =>
          logger.debug(s"Rolling back user usage stats transaction [publicKey=$publicKey, error=${e.getMessage}]")
          logger.warn("Rolling back user usage stats transaction")
          // A failed ROLLBACK is ignored, so the Try reports the original exception that is
          // rethrown below.
          try
            val rollback = conn.createStatement()
            rollback.execute("ROLLBACK")
            rollback.close()
          catch case _: Exception => () // rollback best-effort
          // Rethrowing inside Using makes the method return a Failure that holds the original
          // error.
          throw e
      end try
  end recordUsage

  /** Batch-load every user's usage stats and activity count. */
  def loadAllUsageStats(): Try[List[(String, UsageStats, Int)]] =
    Using(openConnection()): conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery(
        "SELECT public_key, usage_stats_json, activity_count FROM user_usage_stats"
      )
      // One tuple per stored user, in whatever order SQLite returns the rows, since no ORDER BY is
      // applied.
      val builder = List.newBuilder[(String, UsageStats, Int)]
      while rs.next() do
        val publicKey = rs.getString("public_key")
        val stats = Option(rs.getString("usage_stats_json"))
          .flatMap(json => parse(json).flatMap(_.as[UsageStats]).toOption)
          .getOrElse(UsageStats.empty)
        val count = rs.getInt("activity_count")
        // The double parentheses pass a single tuple to += rather than three separate arguments.
        builder += ((publicKey, stats, count))
      builder.result()

  /* ── Agent profile ── */

  /** Look up a single agent profile field by key name. */
  def findAgentProfile(key: String): Try[Option[String]] =
    Using(openConnection()): conn =>
      // key is the primary key, so at most one value comes back.
      val stmt = conn.prepareStatement("SELECT value FROM agent_profile WHERE key = ?")
      stmt.setString(1, key)
      val rs = stmt.executeQuery()
      if rs.next() then Some(rs.getString("value"))
      else None

  /** Save or update an agent profile field. */
  def saveAgentProfile(key: String, value: String): Try[Unit] =
    Using(openConnection()): conn =>
      // Replaces any existing value under the same key and refreshes updated_at.
      val stmt = conn.prepareStatement(
        "INSERT OR REPLACE INTO agent_profile (key, value, updated_at) VALUES (?, ?, ?)"
      )
      stmt.setString(1, key)
      stmt.setString(2, value)
      stmt.setString(3, Instant.now().toString)
      stmt.executeUpdate()

  /** Delete an agent profile field. */
  def deleteAgentProfile(key: String): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("DELETE FROM agent_profile WHERE key = ?")
      stmt.setString(1, key)
      stmt.executeUpdate()

  /** Bulk-load all agent profile fields. */
  def loadAllAgentProfile(): Try[Map[String, String]] =
    Using(openConnection()): conn =>
      val stmt    = conn.createStatement()
      // key is the primary key, so every row becomes a distinct map entry.
      val rs      = stmt.executeQuery("SELECT key, value FROM agent_profile")
      val builder = Map.newBuilder[String, String]
      while rs.next() do builder += (rs.getString("key") -> rs.getString("value"))
      builder.result()

  /* ── Per-user settings (key/value pairs) ── */

  /** Load all stored settings for one user as a key -> value map. */
  def loadUserSettings(publicKey: String): Try[Map[String, String]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT key, value FROM user_settings WHERE public_key = ?"
      )
      stmt.setString(1, publicKey)
      val rs      = stmt.executeQuery()
      val builder = Map.newBuilder[String, String]
      // (public_key, key) is the table's primary key, so each setting key appears once in the
      // result map.
      while rs.next() do builder += (rs.getString("key") -> rs.getString("value"))
      builder.result()

  /** Save or update a single setting for a user. */
  def saveUserSetting(publicKey: String, key: String, value: String): Try[Unit] =
    Using(openConnection()): conn =>
      // The composite primary key makes this an overwrite of the user's value for this one key;
      // the user's other settings are left untouched.
      val stmt = conn.prepareStatement(
        "INSERT OR REPLACE INTO user_settings (public_key, key, value, updated_at) VALUES (?, ?, ?, ?)"
      )
      stmt.setString(1, publicKey)
      stmt.setString(2, key)
      stmt.setString(3, value)
      stmt.setString(4, Instant.now().toString)
      stmt.executeUpdate()

  /** Delete a single setting for a user. */
  def deleteUserSetting(publicKey: String, key: String): Try[Unit] =
    Using(openConnection()): conn =>
      // Deleting a key that is not set affects no rows and still succeeds.
      val stmt = conn.prepareStatement(
        "DELETE FROM user_settings WHERE public_key = ? AND key = ?"
      )
      stmt.setString(1, publicKey)
      stmt.setString(2, key)
      stmt.executeUpdate()

  /* ── Account identity (stored as account.* rows in user_settings) ── */

  /* Account fields are stored in the user_settings key/value table under "account.<field>" keys.
   * Comparison is case-insensitive against the stored value. */

  /** Look up which public key (if any) already owns the account field `field` with value `value`.
    * Comparison is case-insensitive and ignores "@" characters.
    */
  def findPublicKeyByAccount(field: String, value: String): Try[Option[String]] =
    // Every '@' is removed on both sides, so "@Bob" matches stored "bob", "@bob" or "BOB", and an
    // e-mail address such as "bob@mail.example" matches itself.
    val normalized = value.replace("@", "").trim.toLowerCase
    // The input is trimmed in Scala, but the stored value is only stripped of '@' and lowercased
    // in SQL, so a stored value with surrounding spaces does not match.
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT public_key FROM user_settings WHERE key = ? AND LOWER(REPLACE(value, '@', '')) = ?"
      )
      // Account fields live under "account." keys in user_settings, so field = "name" looks up
      // rows whose key is "account.name".
      stmt.setString(1, s"account.$field")
      stmt.setString(2, normalized)
      val rs = stmt.executeQuery()
      // There is no ORDER BY, so when several users hold the same normalized value, the first row
      // returned decides which public key comes back.
      val result =
        if rs.next() then Some(rs.getString("public_key"))
        else None
      stmt.close()
      result

  /** Whether any identity other than `excludedPublicKey` already holds account field `field` =
    * `value` (case-insensitive).
    */
  def isAccountTaken(field: String, value: String, excludedPublicKey: String): Try[Boolean] =
    Using(openConnection()): conn =>
      // Both sides go through LOWER only, with '@' characters kept. The row of excludedPublicKey
      // is left out, so a user re-saving their own value is not reported as taken.
      val stmt = conn.prepareStatement(
        "SELECT COUNT(*) FROM user_settings WHERE key = ? AND LOWER(value) = LOWER(?) AND public_key != ?"
      )
      stmt.setString(1, s"account.$field")
      stmt.setString(2, value)
      stmt.setString(3, excludedPublicKey)
      val rs = stmt.executeQuery()
      val taken =
        if rs.next() then rs.getInt(1) > 0
        else false
      stmt.close()
      taken

  /* ── User (username/password) operations ── */

  /** Find an identity by username. Returns None if the username does not exist. */
  def findIdentityByUsername(username: String): Try[Option[Identity]] =
    Using(openConnection()): conn =>
      // LOWER on both sides makes the match case-insensitive, so "ADMIN" finds the row whose
      // username is "admin". When several rows match, the first one returned is mapped.
      val stmt = conn.prepareStatement("SELECT * FROM identities WHERE LOWER(username) = LOWER(?)")
      stmt.setString(1, username)
      val rs = stmt.executeQuery()
      if rs.next() then Some(mapIdentity(rs))
      else None

  /** Get the stored password hash for a user. Returns None if the user has no password set. */
  def findPasswordHash(publicKey: String): Try[Option[String]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("SELECT password_hash FROM identities WHERE public_key = ?")
      stmt.setString(1, publicKey)
      val rs = stmt.executeQuery()
      // The outer None means no such identity. Option(...) also gives None when the identity
      // exists but password_hash is NULL, so the caller sees both cases the same way.
      if rs.next() then Option(rs.getString("password_hash"))
      else None

  /** Update a user's password hash (used after password change). */
  def updatePasswordHash(publicKey: String, passwordHash: String): Try[Unit] =
    Using(openConnection()): conn =>
      // The caller supplies an already computed hash, which is stored exactly as given; an unknown
      // key updates no rows.
      val stmt = conn.prepareStatement("UPDATE identities SET password_hash = ? WHERE public_key = ?")
      stmt.setString(1, passwordHash)
      stmt.setString(2, publicKey)
      stmt.executeUpdate()

  /** Delete an identity. */
  def deleteIdentity(publicKey: String): Try[Unit] =
    Using(openConnection()): conn =>
      // Only the identities row is removed; deleteIdentityData clears the per-user rows in the
      // other tables.
      val stmt = conn.prepareStatement("DELETE FROM identities WHERE public_key = ?")
      stmt.setString(1, publicKey)
      stmt.executeUpdate()

  /** List all identities (for admin purposes). */
  def listIdentities(limit: Int, offset: Int): Try[List[Identity]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement(
        "SELECT * FROM identities ORDER BY created_at ASC LIMIT ? OFFSET ?"
      )
      // A limit of 0 or less becomes -1, which SQLite reads as no limit, so listIdentities(0, 0)
      // returns every identity. A negative offset is raised to 0.
      stmt.setInt(1, if limit <= 0 then -1 else limit)
      stmt.setInt(2, math.max(offset, 0))
      val rs = stmt.executeQuery()
      Iterator.continually(rs).takeWhile(_.next()).map(mapIdentity).toList

  /** Count the number of users holding the Owner role, excluding the given user. */
  def countOwnersExcluding(publicKey: String): Try[Int] =
    Using(openConnection()): conn =>
      // roles is the comma-joined text written by saveIdentity. The LIKE test therefore checks
      // whether "owner" appears anywhere in the lowercased list text rather than parsing the
      // roles.
      val stmt = conn.prepareStatement(
        "SELECT COUNT(*) FROM identities WHERE public_key != ? AND LOWER(roles) LIKE '%owner%'"
      )
      stmt.setString(1, publicKey)
      val rs = stmt.executeQuery()
      rs.next()
      rs.getInt(1)

  /** Check if a username is already taken. Returns true if the username is taken by another user
    * (excluding the given public key).
    */
  def isUsernameTaken(username: String, excludedPublicKey: String): Try[Boolean] =
    Using(openConnection()): conn =>
      // The identity being edited is excluded, so keeping one's own username is not a conflict.
      // The comparison ignores case.
      val stmt = conn.prepareStatement(
        "SELECT COUNT(*) FROM identities WHERE LOWER(username) = LOWER(?) AND public_key != ?"
      )
      stmt.setString(1, username)
      stmt.setString(2, excludedPublicKey)
      val rs = stmt.executeQuery()
      rs.next()
      rs.getInt(1) > 0

  /** Delete all per-identity data from related tables (instructions, usage stats, settings,
    * sessions).
    */
  def deleteIdentityData(publicKey: String): Try[Unit] =
    Using(openConnection()): conn =>
      // The table names come from this fixed list and are interpolated into the SQL, while the key
      // is still bound as a parameter. The identities row itself is kept, and each DELETE runs as
      // its own statement with no transaction opened by this method.
      val tables = List(
        "user_settings",
        "user_instructions",
        "user_usage_stats",
        "sessions"
      )
      for table <- tables do
        val stmt = conn.prepareStatement(s"DELETE FROM $table WHERE public_key = ?")
        stmt.setString(1, publicKey)
        stmt.executeUpdate()
        // Each statement is closed inside the loop, since four are prepared on the same
        // connection.
        stmt.close()

  /* ── Custom role operations ── */

  /** List all custom roles, ordered by name. */
  def listCustomRoles(): Try[List[CustomRole]] =
    Using(openConnection()): conn =>
      // SELECT * feeds mapCustomRole, which reads the migrated columns by name.
      val stmt = conn.prepareStatement("SELECT * FROM custom_roles ORDER BY name ASC")
      val rs   = stmt.executeQuery()
      Iterator.continually(rs).takeWhile(_.next()).map(SessionStore.mapCustomRole).toList

  /** Look up a custom role by its ID. */
  def findCustomRoleById(id: String): Try[Option[CustomRole]] =
    Using(openConnection()): conn =>
      val stmt = conn.prepareStatement("SELECT * FROM custom_roles WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      if rs.next() then Some(SessionStore.mapCustomRole(rs))
      else None

  /** Look up a custom role by name (case-insensitive). */
  def findCustomRoleByName(name: String): Try[Option[CustomRole]] =
    Using(openConnection()): conn =>
      // Case-insensitive, so "Reviewer" and "reviewer" name the same role here.
      val stmt = conn.prepareStatement("SELECT * FROM custom_roles WHERE LOWER(name) = LOWER(?)")
      stmt.setString(1, name)
      val rs = stmt.executeQuery()
      if rs.next() then Some(SessionStore.mapCustomRole(rs))
      else None

  /** Save or update a custom role. */
  def saveCustomRole(role: CustomRole): Try[Unit] =
    Using(openConnection()): conn =>
      // ON CONFLICT(id) DO UPDATE keeps the existing row and rewrites only the listed columns. A
      // clash on the unique name is not covered by this clause and makes the call fail.
      val stmt = conn.prepareStatement(
        """
        INSERT INTO custom_roles (id, name, description, allowed_instruments, allowed_categories, allowed_origins, max_risk_level, access_mode, denied_instruments, disabled_features, allowed_personas)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(id) DO UPDATE SET
          name = excluded.name,
          description = excluded.description,
          allowed_instruments = excluded.allowed_instruments,
          allowed_categories = excluded.allowed_categories,
          allowed_origins = excluded.allowed_origins,
          max_risk_level = excluded.max_risk_level,
          access_mode = excluded.access_mode,
          denied_instruments = excluded.denied_instruments,
          disabled_features = excluded.disabled_features,
          allowed_personas = excluded.allowed_personas
      """
      )
      stmt.setString(1, role.id)
      stmt.setString(2, role.name)
      stmt.setString(3, role.description)
      // Sets are stored comma-joined and read back by parseCsvSet, so element order is not kept,
      // and an empty set is stored as "".
      stmt.setString(4, role.config.allowedInstruments.mkString(","))
      stmt.setString(5, role.config.allowedCategories.mkString(","))
      stmt.setString(6, role.config.allowedOrigins.mkString(","))
      stmt.setString(7, role.config.maxRiskLevel)
      stmt.setString(8, role.config.accessMode)
      stmt.setString(9, role.config.deniedInstruments.mkString(","))
      stmt.setString(10, role.config.disabledFeatures.mkString(","))
      stmt.setString(11, role.config.allowedPersonas.mkString(","))
      stmt.executeUpdate()

      if role.config.allowedPersonas.nonEmpty then
        // Only the number of persona grants is logged, and only when there is at least one.
        logger.debug(s"Saved custom role with persona grants [roleId=${role.id}, personaCount=${role.config.allowedPersonas.size}]")

  /** Delete a custom role by ID. */
  def deleteCustomRole(id: String): Try[Unit] =
    Using(openConnection()): conn =>
      // Identities whose custom_role_id still holds the removed id are not changed here.
      val stmt = conn.prepareStatement("DELETE FROM custom_roles WHERE id = ?")
      stmt.setString(1, id)
      stmt.executeUpdate()

  /** Clear the custom role reference from the identity with the given public key. */
  def clearCustomRoleFromIdentities(publicKey: String): Try[Unit] =
    Using(openConnection()): conn =>
      val stmt =
        // Only the identity with this public key is updated; other identities holding the same
        // custom role keep their reference.
        conn.prepareStatement("UPDATE identities SET custom_role_id = NULL WHERE public_key = ?")
      stmt.setString(1, publicKey)
      stmt.executeUpdate()

  /** Count identities that reference a given custom role ID (excluding revoked). */
  def countIdentitiesWithRole(roleId: String): Try[Int] =
    Using(openConnection()): conn =>
      // 'Revoked' must match an IdentityStatus case name as written by saveIdentity through
      // toString. Identities in any other status are counted.
      val stmt = conn.prepareStatement(
        "SELECT COUNT(*) FROM identities WHERE custom_role_id = ? AND status != 'Revoked'"
      )
      stmt.setString(1, roleId)
      val rs = stmt.executeQuery()
      rs.next()
      rs.getInt(1)

  /* ── Row mappers ── */

  private def mapIdentity(rs: ResultSet): Identity =
    // The public key is read first so the role-parsing logs below can name the identity.
    val publicKey = rs.getString("public_key")
    val roles =
      val raw = rs.getString("roles")
      // NULL or empty roles text yields an empty set instead of an error.
      if raw == null || raw.isEmpty then Set.empty[Role]
      else
        raw
          .split(",")
          .flatMap: token =>
            // Tokens are trimmed, so "A, B" parses like "A,B". Empty tokens from doubled or
            // trailing commas are dropped.
            val trimmed = token.trim
            if trimmed.isEmpty then None
            else
              // Each token is matched against every Role's toString, ignoring case. A token with
              // no match is logged and skipped, so one unknown role name does not make the whole
              // identity unreadable.
              Role.values.find(_.toString.equalsIgnoreCase(trimmed)) match
                case some @ Some(_) => some
                case None =>
                  logger.debug(s"Unknown role token on identity; skipping it [token=$trimmed, publicKey=$publicKey]")
                  // The warning carries neither the token nor the key; those details go only to
                  // the debug line above.
                  logger.warn("Unknown role token on identity; skipping it")
                  None
          .toSet
    Identity(
      publicKey = publicKey,
      username = Option(rs.getString("username")),
      passwordHash = Option(rs.getString("password_hash")),
      displayName = Option(rs.getString("display_name")),
      roles = roles,
      status = IdentityStatus.valueOf(rs.getString("status")),
      createdAt = Instant.parse(rs.getString("created_at")),
      customRoleId = Option(rs.getString("custom_role_id")),
      priority = rs.getInt("priority")
    )

/**
 * The companion holds the row mappers that need no logger. Although they are private, the class
 * can still call them.
 */
object SessionStore:

  /**
   * Older rows that lack the access-model values are covered by the Option fallbacks: a NULL
   * access_mode becomes "allowlist", and NULL list columns become empty sets.
   */
  private def mapCustomRole(rs: ResultSet): CustomRole =
    CustomRole(
      id = rs.getString("id"),
      name = rs.getString("name"),
      description = rs.getString("description"),
      config = CustomRoleConfig(
        allowedInstruments = parseCsvSet(rs.getString("allowed_instruments")),
        allowedCategories = parseCsvSet(rs.getString("allowed_categories")),
        allowedOrigins = parseCsvSet(rs.getString("allowed_origins")),
        maxRiskLevel = rs.getString("max_risk_level"),
        accessMode = Option(rs.getString("access_mode")).getOrElse("allowlist"),
        deniedInstruments = parseCsvSet(Option(rs.getString("denied_instruments")).getOrElse("")),
        disabledFeatures = parseCsvSet(Option(rs.getString("disabled_features")).getOrElse("")),
        allowedPersonas = parseCsvSet(Option(rs.getString("allowed_personas")).getOrElse(""))
      )
    )

  /**
   * status is parsed with SessionStatus.valueOf and the timestamps with Instant.parse, so a row
   * whose text falls outside those formats makes the calling query fail as a whole.
   */
  private def mapSession(rs: ResultSet): Session =
    Session(
      id = rs.getString("id"),
      publicKey = rs.getString("public_key"),
      status = SessionStatus.valueOf(rs.getString("status")),
      tokenHash = rs.getString("token_hash"),
      createdAt = Instant.parse(rs.getString("created_at")),
      expiresAt = Instant.parse(rs.getString("expires_at")),
      lastActivityAt = Instant.parse(rs.getString("last_activity_at"))
    )

  /**
   * An empty input gives an empty set, and empty pieces are filtered out, so "a,,b," yields
   * Set("a", "b"). Pieces are not trimmed, so " a" stays distinct from "a".
   */
  private def parseCsvSet(s: String): Set[String] =
    if s.isEmpty then Set.empty
    else s.split(",").filter(_.nonEmpty).toSet
