/*
 * Gathers four record stores, for skills, antipatterns, knowledge entities and entity documents,
 * behind one class that shares a single database pool. Constructing it creates every store's
 * schema at once, and most methods then forward straight to one store. Search methods return id
 * and score pairs, except searchEntityDocs, which returns documents. rebuildFtsIndexes and
 * buildSummary work across the stores, rebuilding full-text indexes and counting active records.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import scala.util.Try

class KnowledgeSchema(pool : DatabasePool) extends LazyLogging:
  
  val skills = SkillStore(pool)
  val antipatterns = AntipatternRepository(pool)
  val entities = KnowledgeEntityRepository(pool)
  val entityDocs = EntityDocumentStore(pool)

  // Schema setup runs in the constructor, in this order, before any method can be called; an
  // exception here fails construction.
  skills.createSchema()
  antipatterns.createTables()
  entities.initSchema()
  entityDocs.createSchema()

  logger.debug("Knowledge database schema initialized")

  // Skill methods
  def saveSkill(s: Skill): Try[Unit] = skills.trySave(s)

  def findSkill(n: String): Option[Skill] = skills.findById(n)

  def listSkills(status: Option[KnowledgeStatus] = None, category: Option[String] = None, limit: Int, offset: Int): (List[Skill], Int) =
    skills.pageSkills(status, category, limit, offset)

  def updateSkill(s: Skill): Try[Boolean] = skills.tryUpdate(s)

  def searchSkills(query: String, limit: Int): List[(String, Double)] = skills.searchFts(query, limit)

  // Antipattern methods
  def saveAntipattern(p: Antipattern): Try[Unit] = antipatterns.tryInsert(p)

  def findAntipattern(n: String): Option[Antipattern] = antipatterns.findById(n)

  def listAntipatterns(status: Option[KnowledgeStatus] = None, category: Option[String] = None, severity: Option[AntipatternSeverity] = None, limit: Int, offset: Int): (List[Antipattern], Int) =
    antipatterns.listPage(status, category, severity, limit, offset)

  def updateAntipattern(p: Antipattern): Try[Boolean] = antipatterns.tryUpdate(p)

  def searchAntipatterns(query: String, limit: Int): List[(String, Double)] = antipatterns.searchFts(query, limit)

  // Knowledge entity methods
  def saveEntity(i: KnowledgeEntity): Try[Unit] = entities.upsertEntity(i)

  def findEntity(id: String): Option[KnowledgeEntity] = entities.findById(id)

  def listEntities(status: Option[KnowledgeStatus] = None, entityType: Option[EntityType] = None, limit: Int, offset: Int): (List[KnowledgeEntity], Int) =
    entities.listEntities(status, entityType, limit, offset)

  def updateEntity(i: KnowledgeEntity): Try[Boolean] = entities.tryUpdateEntity(i)

  def findEntityByName(name: String): Option[KnowledgeEntity] = entities.findActiveByName(name)

  def searchEntities(query: String, limit: Int): List[(String, Double)] = entities.searchIds(query, limit)

  // Entity document hint methods
  def saveEntityDoc(h: EntityDocument): Try[Unit] = entityDocs.tryUpsert(h)

  def findEntityDoc(docHintId: String): Option[EntityDocument] = entityDocs.findById(docHintId)

  def listEntityDocs(entityId: String): List[EntityDocumentHint] = entityDocs.listByEntity(entityId)

  def entityDocsByEntityIds(ids: List[String]): Map[String, List[EntityDocumentHint]] = entityDocs.listByEntityIds(ids)
  
  def searchEntityDocs(query: String, limit: Int): List[EntityDocument] = entityDocs.findByEntityName(query, limit)

  /**
   * Unlike searchEntityDocs, which returns documents matched by entity name, this returns id and
   * score pairs.
   */
  def rankEntityDocs(query: String, limit: Int): List[(String, Double)] = entityDocs.searchScoredIds(query, limit)

  // Rebuild the FTS5 indexes; a failing index is logged and skipped
  def rebuildFtsIndexes(): Unit =
    pool.withConnection: conn =>
      val stmt = conn.createStatement()
      try
        // The inner try keeps the tables independent: a SQLException on one is logged and the loop
        // goes on to the next, while any other exception escapes and the finally still closes the
        // shared statement.
        List("skills_fts", "antipatterns_fts", "entity_docs_fts").foreach: table =>
          try
            // In FTS5, inserting 'rebuild' into the column named after the table rebuilds that
            // index from its content; the names are fixed literals.
            stmt.execute(s"INSERT INTO $table($table) VALUES('rebuild')")
            logger.debug(s"FTS5 index $table rebuilt successfully")
          catch
            case e: java.sql.SQLException =>
              logger.warn(s"Failed to rebuild FTS5 index $table: ${e.getMessage}")
      finally
        stmt.close()

  def buildSummary: KnowledgeStats =
    // Makes three separate count calls, one per store; entity documents are not counted.
    KnowledgeStats(
      activeSkills = skills.countActive(),
      activeAntipatterns = antipatterns.countActive(),
      activeEntities = entities.countActive()
    )
