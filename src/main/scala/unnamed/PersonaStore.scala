/*
 * Persists chat personas in a SQLite table "personas", one row per id, and maps rows back to
 * Persona values. Construction creates the table, its name index and the later-added columns, and
 * logs rather than throws if that fails. Each public method borrows its own pooled connection
 * through Using, which closes it afterwards and turns any exception into a Failure. savePersona
 * and readPersona must agree on encodings: empty options as NULL, the provider preference as circe
 * JSON, the risk level by its toString name, and timestamps as Instant text.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.RiskLevel
import io.circe.syntax.*
import unnamed.ProviderPreference.given

import java.sql.{Connection, ResultSet}
import java.time.Instant
import scala.util.{Try, Using}

/** SQLite-backed store for chat personas.
 *
 * @param pool connection pool for SQLite access
 */
class PersonaStore(pool: DatabasePool) extends LazyLogging:

  // Create schema on construction
  Using(openConnection()) { conn =>
    createSchema(conn)
  }.recover { case e: Throwable =>
    logger.error(s"Failed to initialize persona store schema: ${e.getMessage}", e)
  }

  /** Get a new connection from the pool. */
  private def openConnection(): Connection =
    pool.ds.getConnection

  /** Save or update a persona. */
  def savePersona(persona: Persona): Try[Unit] =
    Using(openConnection()) { conn =>
      // INSERT OR REPLACE swaps out any existing row with the same primary-key id as a whole; the
      // two allowed_*_json columns are not listed, so they take their '[]' defaults, which
      // satisfies their NOT NULL constraint.
      val stmt = conn.prepareStatement(
        """
        INSERT OR REPLACE INTO personas
        (id, name, description, system_prompt_preamble,
         provider_preference_json, allowed_risk_level, created_at, updated_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """)
      stmt.setString(1, persona.id)
      stmt.setString(2, persona.name)
      stmt.setString(3, persona.description.orNull)
      stmt.setString(4, persona.systemPromptPreamble)
      // An absent preference becomes SQL NULL, which readPersona maps back to None.
      stmt.setString(5, persona.providerPreference.map(_.asJson.noSpaces).orNull)
      stmt.setString(6, persona.allowedRiskLevel.map(_.toString).orNull)
      stmt.setString(7, persona.createdAt.toString)
      stmt.setString(8, persona.updatedAt.toString)
      persona.allowedRiskLevel.foreach { level =>
        logger.debug(s"Saving persona ${persona.id} with allowed risk level $level")
      }
      stmt.executeUpdate()
      stmt.close()
    }

  /** Find a persona by ID. */
  def findPersona(id: String): Try[Option[Persona]] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("SELECT * FROM personas WHERE id = ?")
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      // Since id is the primary key, at most one row matches and only the first is read.
      val result = if rs.next() then Some(readPersona(rs)) else None
      stmt.close()
      result
    }

  /** List all personas ordered by name. */
  def listPersonas(): Try[List[Persona]] =
    Using(openConnection()) { conn =>
      val stmt = conn.createStatement()
      val rs = stmt.executeQuery("SELECT * FROM personas ORDER BY name ASC")
      var result = List.empty[Persona]
      while rs.next() do
        // Appending keeps the name order that the query returned.
        result = result :+ readPersona(rs)
      stmt.close()
      result
    }

  /** Delete a persona by ID. */
  def deletePersona(id: String): Try[Unit] =
    Using(openConnection()) { conn =>
      val stmt = conn.prepareStatement("DELETE FROM personas WHERE id = ?")
      stmt.setString(1, id)
      // An unknown id deletes zero rows and still yields Success.
      stmt.executeUpdate()
      stmt.close()
    }

  /** Read a Persona from a ResultSet row. */
  private def readPersona(rs: ResultSet): Persona =
    // A stored JSON value that no longer decodes does not fail the read; the preference simply
    // becomes None.
    val providerPreference = Option(rs.getString("provider_preference_json")).flatMap { json =>
      io.circe.parser.decode[ProviderPreference](json) match
        case Right(pref) => Some(pref)
        case Left(e) =>
          logger.debug(s"Discarding undecodable provider preference on persona ${rs.getString("id")}: ${e.getMessage}")
          None
    }
    val allowedRiskLevel = Option(rs.getString("allowed_risk_level")).flatMap { raw =>
      // Stored text is compared case-insensitively with each RiskLevel name, and text that matches
      // none becomes None rather than failing the read.
      RiskLevel.values.find(_.toString.equalsIgnoreCase(raw)) match
        case some @ Some(_) => some
        case None =>
          logger.debug(s"Discarding undecodable allowed risk level on persona ${rs.getString("id")}: $raw")
          None
    }
    Persona.create(
      id = rs.getString("id"),
      name = rs.getString("name"),
      description = Option(rs.getString("description")),
      systemPromptPreamble = rs.getString("system_prompt_preamble"),
      createdAt = Instant.parse(rs.getString("created_at")),
      updatedAt = Instant.parse(rs.getString("updated_at")),
      providerPreference = providerPreference,
      allowedRiskLevel = allowedRiskLevel
    )

  /** Create the persona store schema if it doesn't exist. */
  private def createSchema(conn: Connection): Unit =
    val stmt = conn.createStatement()

    // The table is created without the provider and risk-level columns, which the ALTER statements
    // below add, so this statement must run first.
    stmt.executeUpdate(
      """
        CREATE TABLE IF NOT EXISTS personas (
          id TEXT PRIMARY KEY,
          name TEXT NOT NULL,
          description TEXT,
          system_prompt_preamble TEXT NOT NULL,
          allowed_user_keys_json TEXT NOT NULL DEFAULT '[]',
          allowed_roles_json TEXT NOT NULL DEFAULT '[]',
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL
        )
      """)

    // Additive column migrations; any failure while adding a column is ignored.
    try stmt.executeUpdate(
      "ALTER TABLE personas ADD COLUMN provider_preference_json TEXT"
    ) catch { case _: Exception => () }

    // On a database that already has this column, ADD COLUMN raises an error that the catch
    // swallows, which lets schema setup run again on every construction.
    try stmt.executeUpdate(
      "ALTER TABLE personas ADD COLUMN allowed_risk_level TEXT"
    ) catch { case _: Exception => () }

    stmt.executeUpdate(
      """
        CREATE INDEX IF NOT EXISTS idx_personas_name ON personas(name)
      """)

    stmt.close()
    logger.debug("Persona store schema initialized")
