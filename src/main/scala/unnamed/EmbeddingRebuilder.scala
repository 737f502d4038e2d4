/*
 * Regenerates stored embeddings for knowledge items and conversation activities, and applies edits
 * and supersession marks to skills, antipatterns and entities. rebuildAll lists active items and
 * embeds each one's formatted text through the embedding service. It writes each vector back
 * through the store and queues successful updates with the indexer, then rebuilds the full-text
 * indexes once everything has finished. Within each list, runSequentially handles one item at a
 * time and turns a per-item failure into an error count rather than failing the whole run. The
 * patch methods copy an item with the request's fields overlaid, raise its version and save it,
 * throwing if the save fails; the hasXPatch predicates report whether a request sets any of the
 * fields they check.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Re-embeds knowledge items via the EmbeddingService and rebuilds the FTS indexes afterward.
 * Also applies patches and supersessions to stored items.
 */
object EmbeddingRebuilder extends LazyLogging {

  /**
   * Rebuilds embeddings for active items (up to 500 of each kind) and for stored conversations,
   * processing the items one at a time.
   */
  def rebuildAll(
    store:   KnowledgeSchema,
    indexer: ImportGateway,
    embedding: EmbeddingService,
    conversations: Option[ConversationStore],
    modelLoader: Option[ModelLoader]
  )(implicit ec: ExecutionContext): Future[KnowledgeRebuildEmbeddingsResponse] = {

    // Each listing takes the first 500 active items of its kind from offset 0, so items beyond
    // that are not re-embedded in this run; the second element of each returned pair is ignored.
    // These calls run synchronously before any future is created, so an exception here reaches the
    // caller directly.
    val (skills, _) = store.listSkills(
      Some(KnowledgeStatus.Active), None, limit = 500, offset = 0
    )
    val (antipatterns, _) = store.listAntipatterns(
      Some(KnowledgeStatus.Active), None, None, limit = 500, offset = 0
    )
    val (entities, _) = store.listEntities(
      Some(KnowledgeStatus.Active), None, limit = 500, offset = 0
    )

    // This future starts as soon as it is built, so conversation re-embedding runs concurrently
    // with the skill, antipattern and entity chain below rather than after it. Without a
    // conversation store the result is (0, 0).
    val conversationsF: Future[(Int, Int)] = conversations.map { conversationStore =>
      // A failed listing counts as one error.
      val listed = conversationStore.listEmbeddedActivityIds()
      // On failure the ids fall back to Nil, so the next line must test for failure before testing
      // for emptiness; otherwise a failed listing would be reported as zero work and zero errors.
      val activityIds = listed.getOrElse(Nil)
      if (listed.isFailure) Future.successful((0, 1))
      else if (activityIds.isEmpty) Future.successful((0, 0))
      else runSequentially(activityIds) { id =>
        // A lookup failure counts as an error. A missing activity counts as processed.
        Future.fromTry(conversationStore.findActivity(id)).flatMap {
          case Some(activity) =>
            // Missing input text or a missing response becomes an empty string; with both missing,
            // the embedded text is just a newline.
            val textA = activity.input.rawText.getOrElse("")
            val textB = activity.response.getOrElse("")
            val combined = s"$textA\n$textB"
            // The label is the first 200 characters of the input text only, not of the combined
            // text.
            val label = textA.take(200)
            // Inside this callback the name embedding refers to the returned vector, shadowing the
            // service parameter of the same name.
            embedding.embed(combined, Some(label)).flatMap { embedding =>
              // An empty vector skips the save, but the future still succeeds, so the activity
              // counts as processed.
              if (embedding.nonEmpty) {
                Future.fromTry(conversationStore.saveEmbedding(id, embedding))
              } else {
                Future.successful(())
              }
            }
          case None => Future.successful(())
        }
      }
    }.getOrElse(Future.successful((0, 0)))

    // The three kinds run one after another: antipatterns start only when all skills have
    // finished, and entities only after the antipatterns; the counts are then summed. Example:
    // skills (4, 1), antipatterns (2, 0) and entities (3, 0) yield (9, 1).
    val itemsF = for {
      (sp, se) <- runSequentially(skills) { s =>
        // Formatting runs synchronously, outside the returned future, so runSequentially cannot
        // count an exception here per item; it fails the whole chain and stops the remaining
        // items.
        val text = KnowledgeFormatter.formatSkill(s, modelLoader)
        embedding.embed(text, Some(s.name)).flatMap { newEmbedding =>
          if (newEmbedding.nonEmpty) {
            // Every field is copied except updatedAt, embedding and embeddingModel, which record
            // the rebuild time, the new vector and the service's model name.
            val now = Instant.now()
            // Only re-indexed when the skill still exists
            store.updateSkill(Skill(
              id = s.id, version = s.version, name = s.name, description = s.description,
              category = s.category, modelTags = s.modelTags, source = s.source,
              createdAt = s.createdAt, updatedAt = now,
              triggerConditions = s.triggerConditions, keywords = s.keywords,
              requiredInstruments = s.requiredInstruments, embedding = Some(newEmbedding),
              embeddingModel = Some(embedding.modelName), guidance = s.guidance,
              examples = s.examples, effectivenessScore = s.effectivenessScore,
              status = s.status, supersededBy = s.supersededBy, scope = s.scope,
              usageCount = s.usageCount, lastUsed = s.lastUsed,
              sourceActivityId = s.sourceActivityId, sourceLanguage = s.sourceLanguage
            )) match {
              // Only a confirmed update is handed to the indexer with the new vector; the return
              // value of enqueue is not used.
              case Success(true) =>
                indexer.enqueue(s.id, KnowledgeType.Skill, newEmbedding)
                Future.successful(())
              // A false result means no row was updated, so the item is neither re-indexed nor
              // counted as an error; it adds to processed.
              case Success(false) =>
                logger.debug("Skill {} was deleted during the embedding rebuild — skipping re-index", s.id)
                Future.successful(())
              // A persistence failure is logged and fails the future, so runSequentially counts
              // it as an error, as it does a failed embed call.
              case Failure(e) =>
                logger.debug("Failed to persist rebuilt embedding for skill {}: {}", s.id, e.getMessage)
                Future.failed(e)
            }
          } else Future.successful(())
        }
      }

      (sp2, se2) <- runSequentially(antipatterns) { p =>
        val text = KnowledgeFormatter.formatAntipattern(p, modelLoader)
        embedding.embed(text, Some(p.name)).flatMap { newEmbedding =>
          // Same flow as for skills: an empty vector is skipped and counted as processed, a true
          // update is queued for indexing, false is logged and counted as processed, and a failed
          // update fails the item's future.
          if (newEmbedding.nonEmpty) {
            val now = Instant.now()
            store.updateAntipattern(Antipattern(
              id = p.id, version = p.version, name = p.name, description = p.description,
              category = p.category, modelTags = p.modelTags, source = p.source,
              createdAt = p.createdAt, updatedAt = now,
              indicators = p.indicators, keywords = p.keywords,
              embedding = Some(newEmbedding), embeddingModel = Some(embedding.modelName),
              severity = p.severity, consequence = p.consequence, mitigation = p.mitigation,
              detectionRate = p.detectionRate, falsePositiveRate = p.falsePositiveRate,
              status = p.status, supersededBy = p.supersededBy, scope = p.scope,
              usageCount = p.usageCount, lastUsed = p.lastUsed,
              sourceActivityId = p.sourceActivityId, sourceLanguage = p.sourceLanguage
            )) match {
              case Success(true) =>
                indexer.enqueue(p.id, KnowledgeType.Antipattern, newEmbedding)
                Future.successful(())
              case Success(false) =>
                logger.debug("Antipattern {} was deleted during the embedding rebuild — skipping re-index", p.id)
                Future.successful(())
              case Failure(e) =>
                logger.debug("Failed to persist rebuilt embedding for antipattern {}: {}", p.id, e.getMessage)
                Future.failed(e)
            }
          } else Future.successful(())
        }
      }

      (sp3, se3) <- runSequentially(entities) { entity =>
        // Unlike the other formatters, the entity formatter also receives the store. Like them, it
        // runs outside the future, so a throw here stops the rest of the run.
        val text = KnowledgeFormatter.formatEntity(entity, store, modelLoader)
        embedding.embed(text, Some(entity.name)).flatMap { newEmbedding =>
          if (newEmbedding.nonEmpty) {
            val now = Instant.now()
            store.updateEntity(KnowledgeEntity(
              id = entity.id, version = entity.version, entityType = entity.entityType, name = entity.name,
              aliases = entity.aliases, statements = entity.statements,
              embedding = Some(newEmbedding), embeddingModel = Some(embedding.modelName),
              source = entity.source, scope = entity.scope, status = entity.status,
              supersededBy = entity.supersededBy, createdAt = entity.createdAt, updatedAt = now,
              usageCount = entity.usageCount, lastUsed = entity.lastUsed, sourceActivityId = entity.sourceActivityId, sourceLanguage = entity.sourceLanguage
            )) match {
              case Success(true) =>
                indexer.enqueue(entity.id, KnowledgeType.Entity, newEmbedding)
                Future.successful(())
              case Success(false) =>
                logger.debug("Entity {} was deleted during the embedding rebuild — skipping re-index", entity.id)
                Future.successful(())
              case Failure(e) =>
                logger.debug("Failed to persist rebuilt embedding for entity {}: {}", entity.id, e.getMessage)
                Future.failed(e)
            }
          } else Future.successful(())
        }
      }
    } yield (sp + sp2 + sp3, se + se2 + se3)

    // The final result waits for the item chain first and then for the conversation future, which
    // is already running. The FTS rebuild runs only once both have completed, so it sees every
    // saved embedding. Its return value is ignored, but an exception from it fails the returned
    // future.
    for {
      (processed, errors) <- itemsF
      (conversationsProcessed, conversationsErrors) <- conversationsF
    } yield {
      // Rebuild FTS indexes
      store.rebuildFtsIndexes()

      // Totals include conversations, which are also reported separately. Example: items (9, 1)
      // and conversations (5, 2) give (14, 3, 5, 2).
      KnowledgeRebuildEmbeddingsResponse(processed + conversationsProcessed, errors + conversationsErrors, conversationsProcessed, conversationsErrors)
    }
  }

  /**
   * Writes the resolved item back through the save methods with the supplied vector, keeping
   * version and updatedAt unchanged, unlike rebuildAll, which stamps the rebuild time. The
   * embedding model name comes from the service when one is given and is None otherwise. The
   * save's result is not inspected, and nothing is queued for indexing here.
   */
  def saveRebuilt(store: KnowledgeSchema, item: KnowledgeProtocol.ResolvedItem, newEmbedding: Vector[Float], embed: Option[EmbeddingService]): Unit = item match {
    case KnowledgeProtocol.KnowledgeResolution.ResolvedSkill(skill) =>
      store.saveSkill(Skill(
        id = skill.id, version = skill.version, name = skill.name, description = skill.description,
        category = skill.category, modelTags = skill.modelTags, source = skill.source,
        createdAt = skill.createdAt, updatedAt = skill.updatedAt,
        triggerConditions = skill.triggerConditions, keywords = skill.keywords,
        requiredInstruments = skill.requiredInstruments, embedding = Some(newEmbedding),
        embeddingModel = embed.map(_.modelName), guidance = skill.guidance,
        examples = skill.examples, effectivenessScore = skill.effectivenessScore,
        status = skill.status, supersededBy = skill.supersededBy, scope = skill.scope,
        usageCount = skill.usageCount, lastUsed = skill.lastUsed,
                  sourceActivityId = skill.sourceActivityId, sourceLanguage = skill.sourceLanguage
      ))

    case KnowledgeProtocol.KnowledgeResolution.ResolvedAntipattern(p) =>
      store.saveAntipattern(Antipattern(
        id = p.id, version = p.version, name = p.name, description = p.description,
        category = p.category, modelTags = p.modelTags, source = p.source,
        createdAt = p.createdAt, updatedAt = p.updatedAt,
        indicators = p.indicators, keywords = p.keywords,
        embedding = Some(newEmbedding), embeddingModel = embed.map(_.modelName),
        severity = p.severity, consequence = p.consequence, mitigation = p.mitigation,
        detectionRate = p.detectionRate, falsePositiveRate = p.falsePositiveRate,
        status = p.status, supersededBy = p.supersededBy, scope = p.scope,
        usageCount = p.usageCount, lastUsed = p.lastUsed,
                  sourceActivityId = p.sourceActivityId, sourceLanguage = p.sourceLanguage
      ))

    case KnowledgeProtocol.KnowledgeResolution.ResolvedEntity(entity) =>
      store.saveEntity(KnowledgeEntity(
        id = entity.id, version = entity.version, entityType = entity.entityType, name = entity.name,
        aliases = entity.aliases, statements = entity.statements,
        embedding = Some(newEmbedding), embeddingModel = embed.map(_.modelName),
        source = entity.source, scope = entity.scope, status = entity.status,
        supersededBy = entity.supersededBy, createdAt = entity.createdAt, updatedAt = entity.updatedAt,
        usageCount = entity.usageCount, lastUsed = entity.lastUsed, sourceActivityId = entity.sourceActivityId, sourceLanguage = entity.sourceLanguage
      ))
  }

  /**
   * Builds a new skill with each supplied request field overlaid, version raised by one and
   * updatedAt set to now. Fields the request cannot name, such as model tags, examples, scope and
   * usage data, are copied. The stored embedding is carried over unchanged and is not recomputed
   * from the new text.
   */
  def patchSkill(store: KnowledgeSchema, request: KnowledgeUpdateRequest, skill: Skill): Skill = {
    val now = Instant.now()
    // Status is matched case-insensitively against the names of the KnowledgeStatus values. A
    // string that matches none, or no status at all, keeps the current status without raising an
    // error.
    val updated = Skill(
      id = skill.id, version = skill.version + 1,
      name = request.name.getOrElse(skill.name),
      description = request.description.getOrElse(skill.description),
      category = request.category.getOrElse(skill.category),
      modelTags = skill.modelTags, source = skill.source,
      createdAt = skill.createdAt, updatedAt = now,
      triggerConditions = request.triggerConditions.getOrElse(skill.triggerConditions),
      keywords = request.keywords.getOrElse(skill.keywords),
      requiredInstruments = request.requiredInstruments.getOrElse(skill.requiredInstruments),
      embedding = skill.embedding, embeddingModel = skill.embeddingModel,
      guidance = request.guidance.getOrElse(skill.guidance),
      examples = skill.examples, effectivenessScore = skill.effectivenessScore,
      status = request.status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s))).getOrElse(skill.status),
      supersededBy = skill.supersededBy, scope = skill.scope,
      usageCount = skill.usageCount, lastUsed = skill.lastUsed,
                  sourceActivityId = skill.sourceActivityId, sourceLanguage = skill.sourceLanguage
    )
    // A failed save throws, so the caller never takes the unsaved value as stored.
    store.saveSkill(updated).get
    updated
  }

  /**
   * Same pattern as patchSkill, except that the request's guidance field is applied to mitigation
   * and its indicators to indicators; severity, consequence and both detection rates are always
   * copied.
   */
  def patchAntipattern(store: KnowledgeSchema, request: KnowledgeUpdateRequest, p: Antipattern): Antipattern = {
    val now = Instant.now()
    val updated = Antipattern(
      id = p.id, version = p.version + 1,
      name = request.name.getOrElse(p.name),
      description = request.description.getOrElse(p.description),
      category = request.category.getOrElse(p.category),
      modelTags = p.modelTags, source = p.source,
      createdAt = p.createdAt, updatedAt = now,
      indicators = request.indicators.getOrElse(p.indicators),
      keywords = request.keywords.getOrElse(p.keywords),
      embedding = p.embedding, embeddingModel = p.embeddingModel,
      severity = p.severity, consequence = p.consequence,
      mitigation = request.guidance.getOrElse(p.mitigation),
      detectionRate = p.detectionRate, falsePositiveRate = p.falsePositiveRate,
      status = request.status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s))).getOrElse(p.status),
      supersededBy = p.supersededBy, scope = p.scope,
      usageCount = p.usageCount, lastUsed = p.lastUsed,
                  sourceActivityId = p.sourceActivityId, sourceLanguage = p.sourceLanguage
    )
    // As in patchSkill, .get turns a failed save into an exception before the value is returned.
    store.saveAntipattern(updated).get
    updated
  }

  /**
   * Rebuilds the statement list from the request, or otherwise edits only the description
   * statement. Name, aliases, category and status are overlaid separately, with category parsed as
   * an entity type.
   */
  def patchEntity(store: KnowledgeSchema, request: KnowledgeUpdateRequest, entity: KnowledgeEntity): KnowledgeEntity = {
    val now = Instant.now()
    // When statements are supplied, the list is replaced outright: existing statements whose
    // predicate the patch never mentions are dropped, and any description in the request is
    // ignored.
    val newStatements = if (request.statements.isDefined) {
      // A patched predicate keeps its existing statement's id and source; unknown predicates become new user-provided statements
      request.statements.get.zipWithIndex.map { (patch, index) =>
        // If several statements share a predicate, the n-th patch of it reuses the n-th existing
        // one's id, source and validatedAt, so no id is stored twice; extra patches are new.
        val nth = request.statements.get.take(index).count(_.predicate == patch.predicate)
        // Example: existing statements are color=red (id a) and color=blue (id b), and the patch
        // is color=green, color=black, color=white. The counts before each patch are 0, 1 and 2,
        // so green takes id a, black takes id b, and white finds no third match and gets a fresh
        // UUID.
        entity.statements.filter(_.predicate == patch.predicate).lift(nth) match {
          case Some(existing) =>
            // Only the value changes; id, predicate, source and validation time are kept.
            KnowledgeStatement(existing.id, existing.predicate, patch.value, existing.source, existing.validatedAt)
          case None =>
            KnowledgeStatement(
              id = java.util.UUID.randomUUID().toString, predicate = patch.predicate,
              value = patch.value, source = StatementSource.UserProvided, validatedAt = None
            )
        }
      }
    } else if (request.description.isDefined) {
      val desc = request.description.get
      // Without a statement list, a description updates every statement with the description
      // predicate, not just the first one found at idx.
      val idx = entity.statements.indexWhere(_.predicate == "description")
      if (idx >= 0) {
        entity.statements.map { s =>
          if (s.predicate == "description") KnowledgeStatement(s.id, s.predicate, desc, s.source, s.validatedAt)
          else s
        }
      } else if (desc.nonEmpty) {
        // A new description statement is appended only for non-empty text. An empty description
        // leaves the list unchanged when none is present, but overwrites an existing description
        // statement's value with empty text.
        entity.statements :+ KnowledgeStatement(
          id = java.util.UUID.randomUUID().toString, predicate = "description",
          value = desc, source = StatementSource.UserProvided, validatedAt = None
        )
      } else entity.statements
    } else entity.statements

    // Category is parsed with EntityType.parseOption, and a category that does not parse keeps the
    // current type. Status uses the same case-insensitive match as the other patches.
    val updated = KnowledgeEntity(
      id = entity.id, version = entity.version + 1,
      entityType = request.category.flatMap(EntityType.parseOption).getOrElse(entity.entityType),
      name = request.name.getOrElse(entity.name),
      aliases = request.aliases.getOrElse(entity.aliases),
      statements = newStatements,
      embedding = entity.embedding, embeddingModel = entity.embeddingModel,
      source = entity.source, scope = entity.scope,
      status = request.status.flatMap(s => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(s))).getOrElse(entity.status),
      supersededBy = entity.supersededBy,
      createdAt = entity.createdAt, updatedAt = now,
      usageCount = entity.usageCount, lastUsed = entity.lastUsed, sourceActivityId = entity.sourceActivityId, sourceLanguage = entity.sourceLanguage
    )
    store.saveEntity(updated).get
    updated
  }

  /**
   * True when any of name, description, guidance, trigger conditions or keywords is set. A request
   * that changes only category, status or required instruments returns false, even though
   * patchSkill would apply those fields.
   */
  def hasSkillPatch(request: KnowledgeUpdateRequest): Boolean = 
    request.name.isDefined || request.description.isDefined || request.guidance.isDefined || request.triggerConditions.isDefined || request.keywords.isDefined

  /**
   * Same test, with indicators in place of trigger conditions; a request setting only category or
   * status returns false.
   */
  def hasAntipatternPatch(request: KnowledgeUpdateRequest): Boolean = 
    request.name.isDefined || request.description.isDefined || request.guidance.isDefined || request.indicators.isDefined || request.keywords.isDefined

  /**
   * Checks name, aliases, category, statements and description. A request that sets only status
   * returns false, and guidance does not count.
   */
  def hasEntityPatch(request: KnowledgeUpdateRequest): Boolean = 
    request.name.isDefined || request.aliases.isDefined || request.category.isDefined || request.statements.isDefined || request.description.isDefined

  /**
   * Every resolved id is marked Superseded, with the replacing item's id stored as supersededBy and
   * version left unchanged. Each save is independent, so earlier ones stay if a later one fails.
   */
  def supersedeAll(store: KnowledgeSchema, items: List[String], supersededById: String, now: Instant): Unit =
    // Ids are handled in list order, and every matched item gets the same now timestamp; an id
    // that resolves to nothing is skipped without error.
    items.foreach { originalId =>
      // The kind is taken from what the store resolves for the id, so the list may mix skills,
      // antipatterns and entities.
      KnowledgeProtocol.KnowledgeResolution.resolve(store, originalId) match {
        case Some(KnowledgeProtocol.KnowledgeResolution.ResolvedSkill(skill)) =>
            // Apart from status, supersededBy and updatedAt, every field is copied, including the
            // embedding; the save's result is not checked.
            store.saveSkill(Skill(
              id = skill.id, version = skill.version, name = skill.name, description = skill.description,
              category = skill.category, modelTags = skill.modelTags, source = skill.source,
              createdAt = skill.createdAt, updatedAt = now,
              triggerConditions = skill.triggerConditions, keywords = skill.keywords,
              requiredInstruments = skill.requiredInstruments, embedding = skill.embedding,
              embeddingModel = skill.embeddingModel, guidance = skill.guidance,
              examples = skill.examples, effectivenessScore = skill.effectivenessScore,
              status = KnowledgeStatus.Superseded, supersededBy = Some(supersededById),
              scope = skill.scope, usageCount = skill.usageCount, lastUsed = skill.lastUsed,
                  sourceActivityId = skill.sourceActivityId, sourceLanguage = skill.sourceLanguage
            ))
        case Some(KnowledgeProtocol.KnowledgeResolution.ResolvedAntipattern(p)) =>
            store.saveAntipattern(Antipattern(
              id = p.id, version = p.version, name = p.name, description = p.description,
              category = p.category, modelTags = p.modelTags, source = p.source,
              createdAt = p.createdAt, updatedAt = now,
              indicators = p.indicators, keywords = p.keywords,
              embedding = p.embedding, embeddingModel = p.embeddingModel,
              severity = p.severity, consequence = p.consequence, mitigation = p.mitigation,
              detectionRate = p.detectionRate, falsePositiveRate = p.falsePositiveRate,
              status = KnowledgeStatus.Superseded, supersededBy = Some(supersededById),
              scope = p.scope, usageCount = p.usageCount, lastUsed = p.lastUsed,
                  sourceActivityId = p.sourceActivityId, sourceLanguage = p.sourceLanguage
            ))
        case Some(KnowledgeProtocol.KnowledgeResolution.ResolvedEntity(entity)) =>
            store.saveEntity(KnowledgeEntity(
              id = entity.id, version = entity.version, entityType = entity.entityType, name = entity.name,
              aliases = entity.aliases, statements = entity.statements, embedding = entity.embedding,
              embeddingModel = entity.embeddingModel, source = entity.source, scope = entity.scope,
              status = KnowledgeStatus.Superseded, supersededBy = Some(supersededById),
              createdAt = entity.createdAt, updatedAt = now, usageCount = entity.usageCount, lastUsed = entity.lastUsed, sourceActivityId = entity.sourceActivityId, sourceLanguage = entity.sourceLanguage
            ))
        case None =>
          ()
      }
    }

  /**
   * Runs the items one after another, each after the previous one's future has completed.
   * Returns (processed, errors) counts.
   */
  private def runSequentially[T](items: List[T])(process: T => Future[Unit])(
    implicit ec: ExecutionContext
  ): Future[(Int, Int)] = {
    // The fold starts from a completed (0, 0), so an empty list yields (0, 0) at once. Each item's
    // work begins only inside the previous accumulator's flatMap, which is what keeps processing
    // sequential.
    items.foldLeft(Future.successful((0, 0))) { case (accF, item) =>
      accF.flatMap { case (processed, errors) =>
        // A failed item future adds one error, and the chain continues with the next item; for
        // example, three items where the second fails give (2, 1). An exception thrown by process
        // before it returns a future falls outside this recover, fails the whole fold and skips
        // the later items.
        process(item).map(_ => (processed + 1, errors))
          .recover { case _ => (processed, errors + 1) }
      }
    }
  }
}
