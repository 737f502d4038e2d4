package unnamed

// ============================================================================
// KnowledgeIngestor — write-path dedup/update/enqueue over the one store.
//
// Resolves an extracted candidate against existing knowledge, merges it in
// and enqueues it for durable indexing.
// ============================================================================

import java.time.Instant
import java.util.UUID

import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.{ExecutionContext, Future}

class KnowledgeIngestor(
  store: KnowledgeSchema,
  indexer: ImportGateway,
  embeddingService: EmbeddingService,
  similarityThreshold: Float,
  nlpService: Option[ModelLoader] = None
) extends LazyLogging {

  // -- skill extraction + dedup -----------------------------------------------

  /**
   * Run a vector search for the given kind. If a result scores >= threshold,
   * resolve it to T via resolve; otherwise None.
   */
  private def searchSimilar[T](
    vector: Vector[Float],
    kind: KnowledgeType,
    threshold: Float,
    resolve: String => Option[T]
  )(implicit ec: ExecutionContext): Future[Option[T]] =
    // Takes the first of up to five hits that reaches the threshold, in the order the indexer
    // returns them. If resolve yields None for that hit, the result is None and the remaining hits
    // are not tried, so the caller treats it as no match and creates a new item.
    indexer.query(vector, Some(kind), candidateLimit = 5).map { results =>
      results.filter(_.score >= threshold).headOption.flatMap(r => resolve(r.id))
    }

  /** Embed the text and search for a similar item of the given kind. */
  private[unnamed] def searchSimilarByText[T](
    text: String,
    task: String,
    kind: KnowledgeType,
    resolve: String => Option[T]
  )(implicit ec: ExecutionContext): Future[Option[T]] =
    embeddingService.embed(text, task).flatMap { vector =>
      searchSimilar(vector, kind, similarityThreshold, resolve)
    }

  /** Dedup a single extracted skill and persist the result.
   *
   * Returns a 3-tuple: (savedCount, updatedCount, skillId).
   * savedCount = 1 if a new skill was created, updatedCount = 1 if a
   * similar skill was found and merged. skillId is the id of the saved
   * (new or existing) skill.
   */
  private[unnamed] def dedupAndPersistSkill(
    candidate: CandidateSkill,
    interactionId: String
  )(implicit ec: ExecutionContext): Future[(Int, Int, String)] = {
    // Format candidate as skill text for embedding
    Future.successful(KnowledgeFormatter.formatCandidateSkill(candidate, nlpService)).flatMap { skillText =>
      // This vector is stored on the skill and enqueued in both branches. In the merge branch it
      // comes from the candidate's skill text, not from the merged skill.
      embeddingService.embed(skillText, Some(candidate.name)).flatMap { vector =>
        searchSimilar(vector, KnowledgeType.Skill, similarityThreshold,
          (sid: String) => store.findSkill(sid)).flatMap {
          // Identity, version lineage and stats come from the existing skill. Only triggers,
          // keywords, instruments, guidance and the embedding change. Keywords are skipped
          // case-insensitively against existing ones, so existing ["Retry"] plus candidate
          // ["retry", "Backoff"] gives ["Retry", "Backoff"]. The final distinct is case-sensitive,
          // so two candidate keywords differing only in case both survive.
          case Some(existing) =>
            val merged = Skill(
              id = existing.id,
              version = existing.version + 1,
              name = existing.name,
              description = existing.description,
              category = existing.category,
              modelTags = existing.modelTags,
              source = existing.source,
              createdAt = existing.createdAt,
              updatedAt = Instant.now(),
              triggerConditions = (existing.triggerConditions ++
                candidate.triggerConditions.filterNot(existing.triggerConditions.contains)).distinct,
              keywords = (existing.keywords ++
                candidate.keywords.filterNot(k => existing.keywords.exists(_.equalsIgnoreCase(k)))).distinct,
              requiredInstruments = (existing.requiredInstruments ++
                candidate.requiredInstruments.filterNot(existing.requiredInstruments.contains)).distinct,
              embedding = Some(vector),
              embeddingModel = Some(embeddingService.modelName),
              guidance = if (candidate.guidance != existing.guidance)
                existing.guidance + "\n\n" + candidate.guidance else existing.guidance,
              examples = existing.examples,
              effectivenessScore = existing.effectivenessScore,
              status = existing.status,
              supersededBy = existing.supersededBy,
              scope = existing.scope,
              usageCount = existing.usageCount,
              lastUsed = existing.lastUsed,
              sourceActivityId = existing.sourceActivityId,
              sourceLanguage = existing.sourceLanguage
            )
            // Atomic remove-and-persist: if a concurrent delete removed the
            // skill while we searched/merged, updateSkill returns false and we
            // skip the enqueue.
            Future.fromTry(store.updateSkill(merged)).flatMap { persisted =>
              // When the merge was not persisted, nothing is enqueued, so the index never gets a
              // vector for a skill the store no longer holds.
              val written: Future[Unit] =
                if (persisted) indexer.enqueue(existing.id, KnowledgeType.Skill, vector)
                else {
                  logger.debug(s"Skill ${existing.id} was deleted while a learning merge was in flight — dropping the merge")
                  Future.successful(())
                }
              // A dropped merge still reports the existing id, with both counts zero.
              written.map(_ => (0, if (persisted) 1 else 0, existing.id))
            }

          case None =>
            val now = Instant.now()
            val skillId = UUID.randomUUID().toString
            // A new skill starts with no model tags or examples, effectivenessScore 0.7 and Active
            // status. Its source records the interaction it was extracted from.
            val skill = Skill(
              id = skillId,
              version = 1,
              name = candidate.name,
              description = candidate.description,
              category = candidate.category,
              modelTags = List.empty,
              source = KnowledgeSource.extracted(interactionId),
              createdAt = now,
              updatedAt = now,
              triggerConditions = candidate.triggerConditions,
              keywords = candidate.keywords,
              requiredInstruments = candidate.requiredInstruments,
              embedding = Some(vector),
              embeddingModel = Some(embeddingService.modelName),
              guidance = candidate.guidance,
              examples = List.empty,
              effectivenessScore = 0.7f,
              status = KnowledgeStatus.Active,
              supersededBy = None,
              usageCount = 0,
              sourceLanguage = candidate.sourceLanguage
            )
            // Enqueue runs only after saveSkill succeeds. A failed Try fails the future and lands
            // in the recover below.
            Future.fromTry(store.saveSkill(skill)).flatMap { _ =>
              indexer.enqueue(skill.id, KnowledgeType.Skill, vector).map(_ => (1, 0, skill.id))
            }
        }
      }
    }.recover { case e: Throwable =>
      // Any failure from embedding, search, store or enqueue ends here. It is logged at debug only
      // and reported as zero counts rather than propagated.
      logger.debug(s"Failed to dedup-and-persist skill '${candidate.name}': ${e.getMessage}")
      (0, 0, "")
    }
  }

  // -- Knowledge extraction / persist -----------------------------------------

  /**
   * Dedup a single extracted entity and persist the result.
   *
   * Looks up an existing entity by name.  If one is found, merges the
   * extracted aliases and statements (deduplicated by predicate+value,
   * case-insensitive, max 20 statements) into it, re-embeds and persists it.
   * If none is found, persists a fresh embedded entity.
   *
   * Returns a tuple (count, entityId): count = 1 when an entity was created
   * or updated, 0 when the update was dropped or the operation failed.
   */
  private[unnamed] def dedupAndPersistEntity(
    name: String,
    rawType: String,
    aliases: List[String],
    statements: List[KnowledgeStatement],
    interactionId: String
  )(implicit ec: ExecutionContext): Future[(Int, String)] = {
    // Entities are matched by name through the store, not by vector similarity as skills are.
    Future.successful(store.findEntityByName(name)).flatMap {
      case Some(existing) =>
        val mergedAliases = (existing.aliases ++ aliases).distinct
        // A statement's key pairs its predicate as-is with its lowercased value. (p, "Paris") and
        // (p, "paris") collide, but a predicate differing only in case does not.
        val existingStatementKeys = existing.statements
          .map(s => (s.predicate, s.value.toLowerCase)).toSet
        // Existing statements come first, so the cap of 20 drops new statements before old ones.
        // For example, 18 existing plus 5 new unique statements keeps all 18 and the first 2 new.
        // With 20 or more existing statements, no new ones are added.
        val mergedStatements = (existing.statements ++ statements
          .filterNot(s => existingStatementKeys.contains((s.predicate, s.value.toLowerCase)))).take(20)
        // This copy keeps the old embedding and exists only so formatEntity renders the merged
        // aliases and statements. It is rebuilt below with the fresh vector.
        val preMerged = KnowledgeEntity(
          id = existing.id,
          version = existing.version + 1,
          entityType = existing.entityType,
          name = existing.name,
          aliases = mergedAliases,
          statements = mergedStatements,
          embedding = existing.embedding,
          embeddingModel = existing.embeddingModel,
          source = existing.source,
          scope = existing.scope,
          status = existing.status,
          supersededBy = existing.supersededBy,
          createdAt = existing.createdAt,
          updatedAt = Instant.now(),
          usageCount = existing.usageCount,
          lastUsed = existing.lastUsed,
          sourceActivityId = existing.sourceActivityId,
          sourceLanguage = existing.sourceLanguage
        )
        Future.successful(KnowledgeFormatter.formatEntity(preMerged, store, nlpService)).flatMap { entityText =>
          embeddingService.embed(entityText, Some(preMerged.name)).map { vector =>
            (vector, KnowledgeEntity(
              id = preMerged.id,
              version = preMerged.version,
              entityType = preMerged.entityType,
              name = preMerged.name,
              aliases = preMerged.aliases,
              statements = preMerged.statements,
              embedding = Some(vector),
              embeddingModel = Some(embeddingService.modelName),
              source = preMerged.source,
              scope = preMerged.scope,
              status = preMerged.status,
              supersededBy = preMerged.supersededBy,
              createdAt = preMerged.createdAt,
              updatedAt = preMerged.updatedAt,
              usageCount = preMerged.usageCount,
              lastUsed = preMerged.lastUsed,
              sourceActivityId = preMerged.sourceActivityId,
              sourceLanguage = preMerged.sourceLanguage
            ))
          }.flatMap { case (vector, merged) =>
            // updateEntity returning false means the entity vanished during the merge. The write
            // is dropped and nothing is enqueued.
            Future.fromTry(store.updateEntity(merged)).flatMap { persisted =>
              val written: Future[Unit] =
                if (persisted) indexer.enqueue(existing.id, KnowledgeType.Entity, vector)
                else {
                  logger.debug(s"Entity ${existing.id} was deleted while a learning merge was in flight — dropping the merge")
                  Future.successful(())
                }
              // The count is 1 only when the store accepted the merge. The existing id is returned
              // either way.
              written.map(_ => (if (persisted) 1 else 0, existing.id))
            }
          }
        }

      case None =>
        val now = Instant.now()
        val entityId = UUID.randomUUID().toString
        // An unrecognised rawType falls back to Concept instead of failing.
        val entityType = EntityType.parseOption(rawType).getOrElse(EntityType.Concept)
        // A new entity gets the same caps as a merge: distinct aliases and at most 20 statements.
        // It has no embedding until the vector below is attached.
        val preEntity = KnowledgeEntity(
          id = entityId,
          version = 1,
          entityType = entityType,
          name = name,
          aliases = aliases.distinct,
          statements = statements.take(20),
          embedding = None,
          embeddingModel = None,
          source = KnowledgeSource.extracted(interactionId),
          status = KnowledgeStatus.Active,
          createdAt = now,
          updatedAt = now,
          usageCount = 0,
          sourceLanguage = None
        )
        Future.successful(KnowledgeFormatter.formatEntity(preEntity, store, nlpService)).flatMap { entityText =>
          embeddingService.embed(entityText, Some(preEntity.name)).map { vector =>
            (vector, KnowledgeEntity(
              id = preEntity.id,
              version = preEntity.version,
              entityType = preEntity.entityType,
              name = preEntity.name,
              aliases = preEntity.aliases,
              statements = preEntity.statements,
              embedding = Some(vector),
              embeddingModel = Some(embeddingService.modelName),
              source = preEntity.source,
              scope = preEntity.scope,
              status = preEntity.status,
              supersededBy = preEntity.supersededBy,
              createdAt = preEntity.createdAt,
              updatedAt = preEntity.updatedAt,
              usageCount = preEntity.usageCount,
              lastUsed = preEntity.lastUsed,
              sourceActivityId = preEntity.sourceActivityId,
              sourceLanguage = preEntity.sourceLanguage
            ))
          }.flatMap { case (vector, entity) =>
            // Enqueue runs only after saveEntity succeeds. A failure here is caught by the recover
            // below.
            Future.fromTry(store.saveEntity(entity)).flatMap { _ =>
              indexer.enqueue(entity.id, KnowledgeType.Entity, vector).map(_ => (1, entity.id))
            }
          }
        }
    }.recover { case e: Throwable =>
      logger.debug(s"Failed to dedup-and-persist entity '$name': ${e.getMessage}")
      // Only the debug line carries the entity name. The warn line is deliberately generic.
      logger.warn(s"Failed to dedup-and-persist entity")
      (0, "")
    }
  }

  /**
   * Apply an update to an existing skill by adding extra trigger conditions,
   * keywords, tools and guidance.  Only adds new values (preserves existing ones).
   *
   * Deduplicates new trigger conditions, keywords and tools against existing
   * values.  Guidance is appended (not replaced) when present.
   *
   * When guidance, trigger conditions or keywords were added, the skill is
   * re-embedded so the vector store stays in sync with modified content.
   */
  private[unnamed] def applySkillUpdate(
    skillId: String,
    additionalTriggerConditions: List[String],
    additionalKeywords: List[String],
    additionalTools: List[String],
    additionalGuidance: Option[String]
  )(implicit ec: ExecutionContext): Future[Int] = {
    // A missing skill is not an error. The caller gets 0 and no future fails.
    store.findSkill(skillId) match {
      case None =>
        logger.debug(s"applySkillUpdate: skill $skillId not found")
        logger.warn(s"applySkillUpdate: skill not found")
        Future.successful(0)
      case Some(existing) =>
        // These merge rules match dedupAndPersistSkill: exact-match dedup for triggers and tools,
        // case-insensitive skipping for keywords.
        val mergedTriggers = (existing.triggerConditions ++
          additionalTriggerConditions.filterNot(existing.triggerConditions.contains)).distinct
        val mergedKeywords = (existing.keywords ++
          additionalKeywords.filterNot(k => existing.keywords.exists(_.equalsIgnoreCase(k)))).distinct
        val mergedTools = (existing.requiredInstruments ++
          additionalTools.filterNot(existing.requiredInstruments.contains)).distinct
        // Unlike the candidate merge, guidance is appended even when it equals the existing text.
        // Some("") still adds the blank-line separator, so "A" becomes "A\n\n".
        val mergedGuidance = additionalGuidance
          .map(ag => existing.guidance + "\n\n" + ag)
          .getOrElse(existing.guidance)
        val updated = Skill(
          id = existing.id,
          version = existing.version + 1,
          name = existing.name,
          description = existing.description,
          category = existing.category,
          modelTags = existing.modelTags,
          source = existing.source,
          createdAt = existing.createdAt,
          updatedAt = Instant.now(),
          triggerConditions = mergedTriggers,
          keywords = mergedKeywords,
          requiredInstruments = mergedTools,
          embedding = existing.embedding,
          embeddingModel = existing.embeddingModel,
          guidance = mergedGuidance,
          examples = existing.examples,
          effectivenessScore = existing.effectivenessScore,
          status = existing.status,
          supersededBy = existing.supersededBy,
          scope = existing.scope,
          usageCount = existing.usageCount,
          lastUsed = existing.lastUsed,
          sourceActivityId = existing.sourceActivityId,
          sourceLanguage = existing.sourceLanguage
        )
        // Re-embed if guidance, trigger conditions or keywords were added
        if (additionalGuidance.isDefined || additionalTriggerConditions.nonEmpty || additionalKeywords.nonEmpty) {
          // Re-embedding is decided by whether inputs were supplied, not by whether they added
          // anything new. Keywords that were all duplicates still trigger it, while tools alone
          // never do.
          val embeddingText = KnowledgeFormatter.formatSkill(updated, nlpService)
          embeddingService.embed(embeddingText, Some(updated.name)).map { vector =>
            (vector, Skill(
              id = updated.id,
              version = updated.version,
              name = updated.name,
              description = updated.description,
              category = updated.category,
              modelTags = updated.modelTags,
              source = updated.source,
              createdAt = updated.createdAt,
              updatedAt = updated.updatedAt,
              triggerConditions = updated.triggerConditions,
              keywords = updated.keywords,
              requiredInstruments = updated.requiredInstruments,
              embedding = Some(vector),
              embeddingModel = Some(embeddingService.modelName),
              guidance = updated.guidance,
              examples = updated.examples,
              effectivenessScore = updated.effectivenessScore,
              status = updated.status,
              supersededBy = updated.supersededBy,
              scope = updated.scope,
              usageCount = updated.usageCount,
              lastUsed = updated.lastUsed,
              sourceActivityId = updated.sourceActivityId,
              sourceLanguage = updated.sourceLanguage
            ))
          }.flatMap { case (vector, reEmbedded) =>
            // Atomic remove-and-persist guards against a concurrent delete
            // resurrecting this skill.
            Future.fromTry(store.updateSkill(reEmbedded)).flatMap { persisted =>
              val written: Future[Unit] =
                // Same guard as the merge path: enqueue only when the store accepted the write.
                if (persisted) indexer.enqueue(existing.id, KnowledgeType.Skill, vector)
                else {
                  logger.debug(s"Skill ${existing.id} was deleted while a background update was in flight — dropping the update")
                  Future.successful(())
                }
              written.map(_ => if (persisted) 1 else 0)
            }
          }
        } else {
          // No content change — skip re-embed but still honour the delete guard.
          Future.fromTry(store.updateSkill(updated)).map { persisted =>
            // On this path the stored embedding and the indexed vector stay as they were, and
            // nothing is enqueued.
            if (persisted) 1
            else {
              logger.debug(s"Skill ${existing.id} was deleted while a background update was in flight — dropping the update")
              0
            }
          }
        }
    }
  }

  /**
   * Merge new aliases into an existing KnowledgeEntity, re-embed it so the
   * vector store stays in sync with updated content, and persist it.
   *
   * Returns 1 when the entity was persisted, 0 when it was not found or was
   * deleted concurrently.
   */
  private[unnamed] def applyEntityUpdate(
    entityId: String,
    newAliases: List[String]
  )(implicit ec: ExecutionContext): Future[Int] = {
    // The lookup is by id here, whereas dedupAndPersistEntity looks up by name.
    store.findEntity(entityId) match {
      case None =>
        logger.debug(s"applyEntityUpdate: entity $entityId not found")
        logger.warn(s"applyEntityUpdate: entity not found")
        Future.successful(0)
      case Some(existing) =>
        // Alias dedup is case-sensitive. Statements are left untouched, and the entity is
        // re-embedded even when no alias is new.
        val mergedAliases = (existing.aliases ++ newAliases).distinct
        val updated = KnowledgeEntity(
          id = existing.id,
          version = existing.version + 1,
          entityType = existing.entityType,
          name = existing.name,
          aliases = mergedAliases,
          statements = existing.statements,
          embedding = existing.embedding,
          embeddingModel = existing.embeddingModel,
          source = existing.source,
          scope = existing.scope,
          status = existing.status,
          supersededBy = existing.supersededBy,
          createdAt = existing.createdAt,
          updatedAt = Instant.now(),
          usageCount = existing.usageCount,
          lastUsed = existing.lastUsed,
          sourceActivityId = existing.sourceActivityId,
          sourceLanguage = existing.sourceLanguage
        )
        // The text is rendered from the alias-merged copy so the new vector reflects the added
        // aliases.
        val entityText = KnowledgeFormatter.formatEntity(updated, store, nlpService)
        embeddingService.embed(entityText, Some(updated.name)).map { vector =>
          (vector, KnowledgeEntity(
            id = updated.id,
            version = updated.version,
            entityType = updated.entityType,
            name = updated.name,
            aliases = updated.aliases,
            statements = updated.statements,
            embedding = Some(vector),
            embeddingModel = Some(embeddingService.modelName),
            source = updated.source,
            scope = updated.scope,
            status = updated.status,
            supersededBy = updated.supersededBy,
            createdAt = updated.createdAt,
            updatedAt = updated.updatedAt,
            usageCount = updated.usageCount,
            lastUsed = updated.lastUsed,
            sourceActivityId = updated.sourceActivityId,
            sourceLanguage = updated.sourceLanguage
          ))
        }.flatMap { case (vector, reEmbedded) =>
          // Atomic remove-and-persist guards against a concurrent delete
          // resurrecting this entity.
          Future.fromTry(store.updateEntity(reEmbedded)).flatMap { persisted =>
            val written: Future[Unit] =
              // When the update was dropped, nothing is enqueued and the method returns 0.
              if (persisted) indexer.enqueue(existing.id, KnowledgeType.Entity, vector)
              else {
                logger.debug(s"Entity ${existing.id} was deleted while a background update was in flight — dropping the update")
                Future.successful(())
              }
            written.map(_ => if (persisted) 1 else 0)
          }
        }
    }
  }
}
