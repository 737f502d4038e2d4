/*
 * Helpers for a full-text index kept next to a content table: packing float vectors into
 * little-endian bytes for BLOB storage and back, turning free text into an OR-joined match
 * expression, and keeping FTS rows in step with content rows. Row upkeep finds the content row's
 * rowid from its id, then deletes or rewrites the FTS row under that same rowid. The methods hold
 * no state beyond the stop-word set, and the caller owns the connection and any transaction.
 */
package unnamed

import java.nio.{ByteBuffer, ByteOrder}
import java.sql.{Connection, SQLException, Statement}

/** FTS query-building, BLOB-encoding, and row-management helpers. */
object FtsIndex {

  /**
   * Checked case-insensitively against plain tokens only; hyphenated terms are never filtered.
   */
  private val stopWords: Set[String] = Set(
    "a", "an", "the", "and", "or", "but", "in", "on", "at", "to", "for",
    "of", "with", "by", "from", "is", "it", "be", "as", "do", "if",
    "not", "no", "so", "up", "he", "she", "we", "me", "my",
    "am", "are", "was", "has", "had", "its", "can", "may", "did", "got",
    "how", "all", "new", "get", "i", "you", "your", "this", "that",
    "will", "just", "help", "want", "need", "please", "would", "could",
    "should", "what", "when", "where", "which", "who", "why", "some"
  )

  // ── Vector encoding ──────────────────────────────────────────────────────────

  def floatsToBytes(vector: Vector[Float]): Array[Byte] = {
    // Four bytes per float, so a 3-element vector gives 12 bytes; the fixed byte order lets
    // bytesToFloats read it back identically.
    val buffer = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    vector.foreach(buffer.putFloat)
    buffer.array()
  }

  def bytesToFloats(bytes: Array[Byte]): Vector[Float] = {
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Integer division drops trailing bytes that do not make a whole float, so 10 bytes yield 2
    // floats.
    Vector.fill(bytes.length / 4)(buffer.getFloat())
  }

  // ── FTS query building ───────────────────────────────────────────────────────

  def getStopWords: Set[String] = stopWords

  /**
   * Example: "fix wi-fi setup now" gives "\"wi fi\" OR fix* OR setup* OR now*"; input with no
   * usable terms gives "*".
   */
  def buildSearchQuery(s: String): String = {
    val hyphenPattern = """[a-zA-Z0-9]+-[a-zA-Z0-9]+(?:-[a-zA-Z0-9]+)*""".r
    // At most five distinct hyphenated runs are kept, then blanked out of the text so their parts
    // are not counted again as tokens.
    val hyphenated = hyphenPattern.findAllIn(s).toList.distinct.take(5)

    val remainder = hyphenPattern.replaceAllIn(s, " ")
    val normalized = remainder.replaceAll("[^a-zA-Z0-9\\s]", " ")
    // Splitting text that starts with whitespace yields an empty first token, which the length
    // filter drops; distinct here is case-sensitive.
    val tokens = normalized.split("\\s+")
      .filter(_.length >= 3)
      .filterNot(word => stopWords.contains(word.toLowerCase))
      .distinct
      .take(12)

    val hyphenClauses = hyphenated.map(term => {
      val parts = term.replace('-', ' ')
      // Hyphens become spaces inside a quoted phrase, so the parts must appear together.
      s""""$parts""""
    })

    // A trailing star makes each token a prefix match.
    val tokenClauses = tokens.map(token => s"$token*")
    val scoredClauses = (hyphenClauses ++ tokenClauses).distinct.toList

    if (scoredClauses.isEmpty) "*"
    else scoredClauses.mkString(" OR ")
  }

  // ── FTS row management ───────────────────────────────────────────────────────

  /**
   * Replace a row in an FTS table.
   * Looks up the rowid in `table` by `id`, deletes any existing FTS entry,
   * then inserts new FTS content from `columns`.
   */
  def replaceRow(
    connection: Connection,
    table: String,
    ftsTable: String,
    id: String,
    columns: (String, String)*
  ): Unit = {
    // If no content row has this id, nothing is deleted or inserted.
    val rowIdOpt: Option[Long] = {
      val stmt = connection.prepareStatement(s"SELECT rowid FROM $table WHERE id = ?")
      try {
        stmt.setString(1, id)
        val rs = stmt.executeQuery()
        try { if (rs.next()) Some(rs.getLong("rowid")) else None }
        finally rs.close()
      } finally stmt.close()
    }

    rowIdOpt.foreach { rowId =>
      val deleteFts = connection.prepareStatement(s"DELETE FROM $ftsTable WHERE rowid = ?")
      try {
        deleteFts.setLong(1, rowId)
        deleteFts.executeUpdate()
      } catch {
        // A failed delete is ignored so the insert is still tried.
        case _: SQLException => ()
      } finally deleteFts.close()

      val colNames = columns.map(_._1).mkString(", ")
      val placeholders = columns.map(_ => "?").mkString(", ")
      // Table and column names go into the SQL text as given; only rowid and the values are bound,
      // values starting at position 2.
      val insertFts = connection.prepareStatement(
        s"INSERT INTO $ftsTable(rowid, $colNames) VALUES (?, $placeholders)"
      )
      try {
        insertFts.setLong(1, rowId)
        columns.zipWithIndex.foreach {
          case ((_, value), idx) => insertFts.setString(idx + 2, value)
        }
        insertFts.executeUpdate()
      } finally insertFts.close()
    }
  }

  /**
   * Delete an FTS row by looking up the rowid from the content table via id,
   * then removing it from the FTS table.
   */
  def deleteRowById(connection: Connection, table: String, ftsTable: String, id: String): Unit = {
    val stmt = connection.prepareStatement(s"SELECT rowid FROM $table WHERE id = ?")
    try {
      stmt.setString(1, id)
      val rs = stmt.executeQuery()
      try {
        // An unknown id is a silent no-op.
        if (rs.next()) {
          val rowId = rs.getLong("rowid")
          val deleteFts = connection.prepareStatement(s"DELETE FROM $ftsTable WHERE rowid = ?")
          try {
            deleteFts.setLong(1, rowId)
            deleteFts.executeUpdate()
          } catch {
            case _: SQLException => ()
          } finally deleteFts.close()
        }
      } finally rs.close()
    } finally stmt.close()
  }

  // ── Duplicate-safe ALTER TABLE ───────────────────────────────────────────────

  def executeIgnoreDuplicateColumn(statement: Statement, sql: String): Unit =
    // Makes repeated ADD COLUMN statements harmless: only errors whose lowercased message contains
    // "duplicate column name" are swallowed, and a null message counts as empty, so it is
    // rethrown.
    try {
      statement.execute(sql)
    } catch {
      case exception: SQLException =>
        val message = Option(exception.getMessage).map(_.toLowerCase).getOrElse("")
        if (!message.contains("duplicate column name"))
          throw exception
    }
}
