/*
 * Runs a background learning pipeline. A daemon thread polls LearningTask items from a bounded
 * queue and has LearningAnalyzer extract candidate skills, antipatterns and entities from each
 * activity. It splits those candidates into new items and updates of similar stored ones, then
 * saves them through KnowledgeIngestor, the store and the import gateway. Alongside the saving, it
 * updates usage and success statistics of the knowledge the activity had matched. Each task's
 * promise is completed with the counts, the conversation's latest KnowledgeUpdatedEvent is
 * recorded, any waiting latch is released and an optional callback receives the saved items.
 * shutdown stops the thread and fails the incomplete promises held in processingTasks.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{ConcurrentHashMap, LinkedBlockingQueue, TimeUnit}
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

/** Agent-side learning coordinator.
  *
  * Takes learning tasks from a queue on a background thread, analyzes the activity, deduplicates the extracted skills, antipatterns and
  * entities against the store and delegates persistence to KnowledgeIngestor.
  *
  * @param store
  *   KnowledgeStore for persistence
  * @param embeddingService
  *   For generating embeddings
  * @param provider
  *   For LLM analysis
  * @param config
  *   Configuration
  */
class LearningCoordinator(
    store: KnowledgeStore,
    indexer: ImportGateway,
    embeddingService: EmbeddingService,
    provider: CognitionProvider,
    val config: LearningCoordinatorConfig,
    notificationCallback: Option[(String, String, ProgressEvent) => Unit] = None,
    nlpService: Option[ModelLoader] = None
) extends LazyLogging {

  /** Queue for pending learning tasks */
  private[unnamed] val learningQueue = new LinkedBlockingQueue[LearningTask](config.maxQueueSize)

  /** Track in-progress tasks */
  private[unnamed] val processingTasks = new ConcurrentHashMap[String, Promise[LearningResult]]()

  /** Shutdown flag */
  private[unnamed] val isRunning = new AtomicBoolean(true)

  /** Domain components — each owns a single concern */
  private val analyzer: AsyncHandler = new LearningAnalyzer(provider, nlpService)
  /**
   * Similarity lookups, the saving of new skills and entities, and the merging of skill and entity
   * updates go through this ingestor; new and updated antipatterns are written by this class
   * directly to the store and indexer.
   */
  private val persistenceService =
    new KnowledgeIngestor(store, indexer, embeddingService, config.similarityThreshold, nlpService)

  /** Background processor thread */
  private val processorThread = new Thread(() => processLoop(), "learning-coordinator")
  // As a daemon the thread does not keep the JVM alive on its own; shutdown is still the way to
  // stop it and fail pending promises.
  processorThread.setDaemon(true)
  // Starting in the constructor means tasks are taken as soon as the coordinator exists; the
  // queue, flag and components the loop uses are all initialized above this line.
  processorThread.start()

  logger.debug(s"LearningCoordinator started with queue size ${config.maxQueueSize}")

  /** Deduplicated learnings ready for persistence */
  private case class DeduplicatedLearnings(
      newSkills: List[CandidateSkill],
      skillUpdates: List[SkillUpdate],
      newAntipatterns: List[CandidateAntipattern],
      antipatternUpdates: List[AntipatternUpdate],
      newEntities: List[CandidateEntity],
      entityUpdates: List[EntityUpdate]
  )

  /** Result of persist operation */
  case class PersistResult(
      result: LearningResult,
      knowledgeIds: List[String]
  )

  /** Update to an existing skill (enrichment) */
  case class SkillUpdate(
      skillId: String,
      newTriggerConditions: List[String],
      newKeywords: List[String],
      newInstruments: List[String],
      additionalGuidance: Option[String]
  )

  /** Update to an existing antipattern */
  case class AntipatternUpdate(
      antipatternId: String,
      newIndicators: List[String],
      newKeywords: List[String],
      additionalMitigation: Option[String]
  )

  /** Update to an existing entity */
  case class EntityUpdate(
      entityId: String,
      newAliases: List[String]
  )

  /** Main processing loop - runs in background thread */
  private def processLoop(): Unit = {
    // The flag is checked once per poll, so after it is cleared the loop ends within about one
    // second even without an interrupt.
    while (isRunning.get()) {
      try {
        // A timed poll instead of take keeps the loop returning to the flag check; null means the
        // second passed with no task.
        val task = learningQueue.poll(1, TimeUnit.SECONDS)
        if (task != null) {
          // handleTask returns once the pipeline's future is built, so the next task can be taken
          // while earlier ones still run on the global execution context.
          handleTask(task)
        }
      } catch {
        // The interrupt from shutdown lands here when the thread is blocked in poll; restoring the
        // interrupt flag and returning ends the thread.
        case _: InterruptedException =>
          Thread.currentThread().interrupt()
          logger.debug("Learning processor interrupted")
          return
      }
    }
  }

  /** Shutdown the coordinator gracefully, failing all still pending tasks. */
  def shutdown(): Unit = {
    logger.info("Shutting down LearningCoordinator...")
    // Cleared before the interrupt, so a loop that is between polls also sees it and stops.
    isRunning.set(false)
    processorThread.interrupt()

    // Waits at most five seconds; Try swallows an InterruptedException thrown into the calling
    // thread, so the promise cleanup below still runs.
    Try(processorThread.join(5000))

    val promises = processingTasks.values()
    // Only unfinished promises are failed, since completing an already completed Promise throws;
    // whoever awaits them sees an IllegalStateException.
    promises.forEach(p => if (!p.isCompleted) p.failure(new IllegalStateException("LearningCoordinator shutdown")))
    processingTasks.clear()

    logger.info("LearningCoordinator shutdown complete")
  }

  /** Handle a single learning task. Domain logic lives in LearningAnalyzer and KnowledgeIngestor; this method orchestrates the pipeline.
    */
  private def handleTask(task: LearningTask): Unit = {
    // The global execution context runs every future and callback of this task's pipeline.
    implicit lazy val ec: ExecutionContext = ExecutionContext.global
    val id             = task.activity.id
    val conversationId = task.activity.conversationId

    ActivityContext.withActivityId(id) {
      logger.debug(s"Processing learning task for activity $id")
    }

    // Try catches exceptions thrown while building the future, before any future exists, for
    // example if handleAsync throws instead of returning a failed future; those fail the task's
    // promise directly.
    Try(runLearning(task, id)(ec)) match {
      case Success(future) =>
        // runLearning recovers every failure to LearningResult.empty. A failed analysis or
        // persistence therefore arrives here as a Success with zero counts.
        future.onComplete(r => handleResult(id, task, conversationId, r))
      case Failure(e) =>
        ActivityContext.withActivityId(id) {
          task.promise.failure(e)
          processingTasks.remove(id)
          logger.debug(s"Learning task failed for $id: ${e.getMessage}")
          logger.warn("Learning task failed")
        }
    }
  }

  /**
   * Finishes a task after its pipeline future completes: settles the promise, drops the task from
   * processingTasks and, on success, publishes the conversation's update and notifies the
   * callback.
   */
  private def handleResult(
      id: String,
      task: LearningTask,
      conversationId: String,
      t: Try[LearningResult]
  ): Unit =
    t match {
      case Success(result) =>
        ActivityContext.withActivityId(id) {
          // The promise is completed before the tracker and callback work, so a caller waiting on
          // it can resume while the rest of this block runs.
          task.promise.success(result)
          processingTasks.remove(id)
          // Updates applied to existing items are not part of this total, so a run that only
          // enriched existing knowledge counts as zero here and skips the callback.
          val totalSaved = result.skillsSaved + result.antipatternsSaved + result.entitiesSaved
          val event = KnowledgeEvents.KnowledgeUpdatedEvent(
            conversationId = conversationId,
            activityId = id,
            timestamp = Instant.now(),
            skillCount = result.skillsSaved,
            antipatternCount = result.antipatternsSaved,
            entityCount = result.entitiesSaved
          )
          // Only the newest event per conversation is kept, overwriting any earlier one; it is
          // stored before the latch is released, so a waiter woken by the latch finds it.
          KnowledgeUpdateTracker.latestUpdates.put(event.conversationId, event)
          // Removing the latch before counting it down releases it at most once here; a later task
          // of the same conversation finds no latch unless one is registered again.
          val latch = KnowledgeUpdateTracker.pendingLatches.remove(event.conversationId)
          if (latch != null) latch.countDown()
          // An event is recorded for every successful run, even with zero items; only the debug
          // log is conditional.
          if (event.totalCount > 0) {
            logger.debug(
              s"KnowledgeUpdated published - conversation=${event.conversationId}, activity=${event.activityId}, items=${event.totalCount}"
            )
          }
          if (totalSaved > 0)
            notificationCallback.foreach { cb =>
              // The saved items are read back from the store by source activity id instead of
              // being taken from the analysis, so the callback gets what was actually stored.
              val progress = ProgressEvent(
                store.skills.findBySourceActivityId(id),
                store.antipatterns.findBySourceActivityId(id),
                store.entities.findBySourceActivityId(id)
              )
              // A throwing callback is logged and ignored, so its failure does not escape this
              // onComplete handler or skip the completion log.
              Try(cb(id, conversationId, progress)).recover { case e =>
                logger.warn(s"Learning notification callback failed: ${e.getMessage}")
              }
            }
          logger.debug(
            s"Learning complete - skills=${result.skillsSaved}, antipatterns=${result.antipatternsSaved}, entities=${result.entitiesSaved}"
          )
        }
      // Same cleanup as the synchronous failure path in handleTask: the promise fails with the
      // pipeline's error and the task is removed.
      case Failure(e) =>
        ActivityContext.withActivityId(id) {
          task.promise.failure(e)
          processingTasks.remove(id)
          logger.debug(s"Learning failed for $id: ${e.getMessage}")
          logger.warn("Learning failed")
        }
    }

  /** Run the learning pipeline for a single activity. */
  private def runLearning(task: LearningTask, id: String)(implicit ec: ExecutionContext): Future[LearningResult] =
    // Analysis and persistence form one chain; the analysis result is passed straight to
    // persistAnalysis, which is called inside the activity context.
    analyzer
      .handleAsync(
        activity = task.activity,
        outcome = task.outcome,
        context = task.context
      )
      .flatMap { analysis => ActivityContext.withActivityId(id) { persistAnalysis(analysis, task) } }
      .recover {
        // The warning carries no id, so the debug line above holds the detail;
        // LearningResult.empty means zero counts and no learned items.
        case e: Throwable =>
          ActivityContext.withActivityId(id) {
            logger.debug(s"Learning analysis failed for $id: ${e.getMessage}")
            logger.warn("Learning analysis failed")
          }
          LearningResult.empty
        }

  /** Persist the analyzed learnings via KnowledgeIngestor and update stats of the knowledge used by the activity. */
  private def persistAnalysis(
      analysis: AnalyzedLearnings,
      task: LearningTask
  )(implicit ec: ExecutionContext): Future[LearningResult] = {
    // The summaries cover everything the analyzer proposed before deduplication, including items
    // later merged into existing ones or failing to save; for entities the type fills the
    // description slot.
    val learnedItems =
      analysis.skills.map(skill => LearnedItemSummary(skill.name, skill.description, "skill")) ++
        analysis.antipatterns.map(antipattern => LearnedItemSummary(antipattern.name, antipattern.description, "antipattern")) ++
        analysis.entities.map(entity => LearnedItemSummary(entity.name, entity.entityType, "entity"))

    // These start before the for-comprehension, so stats updates run alongside dedup and saving
    // rather than after them. If any of them fails, the whole future fails, and runLearning then
    // reports empty counts even though items may already be saved. Examples are recorded after
    // the skill stats, as both rewrite the matched skills.
    val skillStatsF       = Future(updateSkillStats(task.activity))
    val antipatternStatsF = Future(updateAntipatternStats(task.activity))
    val entityUsageF      = Future(updateEntityUsage(task.activity))
    // map chains example recording after the stats write; if the stats future failed, this one
    // fails too and records nothing.
    val skillExamplesF    = skillStatsF.map(_ => recordSkillExamples(task.activity))

    for {
      deduplicated <- deduplicate(analysis)
      persisted    <- persistLearnings(task.activity, deduplicated)
      _            <- skillStatsF
      _            <- antipatternStatsF
      _            <- entityUsageF
      _            <- skillExamplesF
    } yield LearningResult(
      persisted.result.skillsSaved,
      persisted.result.antipatternsSaved,
      persisted.result.entitiesSaved,
      persisted.result.updatesApplied,
      learnedItems,
      analysis.llmUsage
    )
  }

  /** Split the analyzed learnings into new items and updates of similar existing items. */
  private def deduplicate(analysis: AnalyzedLearnings)(implicit ec: ExecutionContext): Future[DeduplicatedLearnings] = {
    // Each kind starts one similarity search per candidate at once, and the three kinds run side
    // by side; an empty list skips Future.sequence and the searches entirely.
    val skillsF: Future[(List[CandidateSkill], List[SkillUpdate])] =
      if (analysis.skills.isEmpty) Future.successful((List.empty, List.empty))
      else Future.sequence(analysis.skills.map(deduplicateSkill)).map(partitionEithers)

    val antipatternsF: Future[(List[CandidateAntipattern], List[AntipatternUpdate])] =
      if (analysis.antipatterns.isEmpty) Future.successful((List.empty, List.empty))
      else Future.sequence(analysis.antipatterns.map(deduplicateAntipattern)).map(partitionEithers)

    val entitiesF: Future[(List[CandidateEntity], List[EntityUpdate])] =
      if (analysis.entities.isEmpty) Future.successful((List.empty, List.empty))
      else Future.sequence(analysis.entities.map(deduplicateEntity)).map(partitionEithers)

    // The three searches are already running, so these steps only wait for them; if any single
    // search fails, the whole deduplication fails.
    for {
      (newSkills, skillUpdates)             <- skillsF
      (newAntipatterns, antipatternUpdates) <- antipatternsF
      (newEntities, entityUpdates)          <- entitiesF
    } yield DeduplicatedLearnings(newSkills, skillUpdates, newAntipatterns, antipatternUpdates, newEntities, entityUpdates)
  }

  /**
   * Looks up the most similar stored skill by text; a match turns the candidate into an update
   * carrying only what the stored skill lacks. Example: stored keywords [Git] and candidate [git,
   * rebase] give newKeywords [rebase]; trigger conditions and instruments are dropped only on an
   * exact match.
   */
  private def deduplicateSkill(
      skill: CandidateSkill
  )(implicit ec: ExecutionContext): Future[Either[CandidateSkill, SkillUpdate]] =
    persistenceService
      .searchSimilarByText(
        s"${skill.name} ${skill.description} ${skill.guidance}",
        "find similar skill",
        KnowledgeType.Skill,
        id => store.findSkill(id)
      )
      .map {
        case Some(existing) =>
          Right(
            SkillUpdate(
              existing.id,
              skill.triggerConditions.filterNot(condition => existing.triggerConditions.contains(condition)),
              skill.keywords.filterNot(keyword => existing.keywords.exists(_.equalsIgnoreCase(keyword))),
              skill.requiredInstruments.filterNot(instrument => existing.requiredInstruments.contains(instrument)),
              if (skill.guidance != existing.guidance) Some(skill.guidance) else None
            )
          )
        // No similar skill: the candidate is kept whole and later saved as new.
        case None => Left(skill)
      }

  /**
   * Same split as for skills: indicators are dropped only on an exact match, keywords in any
   * letter case, and a mitigation that differs from the stored one is carried over to be appended.
   */
  private def deduplicateAntipattern(
      antipattern: CandidateAntipattern
  )(implicit ec: ExecutionContext): Future[Either[CandidateAntipattern, AntipatternUpdate]] =
    persistenceService
      .searchSimilarByText(
        s"${antipattern.name} ${antipattern.description} ${antipattern.mitigation}",
        "find similar antipattern",
        KnowledgeType.Antipattern,
        id => store.findAntipattern(id)
      )
      .map {
        case Some(existing) =>
          Right(
            AntipatternUpdate(
              existing.id,
              antipattern.indicators.filterNot(indicator => existing.indicators.contains(indicator)),
              antipattern.keywords.filterNot(keyword => existing.keywords.exists(_.equalsIgnoreCase(keyword))),
              if (antipattern.mitigation != existing.mitigation) Some(antipattern.mitigation) else None
            )
          )
        case None => Left(antipattern)
      }

  /**
   * Entities are matched on name, type and aliases; a match carries only the aliases not already
   * present in any letter case, and the candidate's description is not part of the update.
   */
  private def deduplicateEntity(
      entity: CandidateEntity
  )(implicit ec: ExecutionContext): Future[Either[CandidateEntity, EntityUpdate]] =
    persistenceService
      .searchSimilarByText(
        s"${entity.name} ${entity.entityType} ${entity.aliases.mkString(" ")}",
        "find similar entity",
        KnowledgeType.Entity,
        id => store.findEntity(id)
      )
      .map {
        case Some(existing) =>
          // An update is produced even when no alias is new; newAliases is then empty.
          Right(EntityUpdate(existing.id, entity.aliases.filterNot(alias => existing.aliases.exists(_.equalsIgnoreCase(alias)))))
        case None => Left(entity)
      }

  /** Save new items and apply updates; counts what was saved and collects the ids of saved items. */
  private def persistLearnings(
      activity: Activity,
      learnings: DeduplicatedLearnings
  )(implicit ec: ExecutionContext): Future[PersistResult] = {
    // A new skill counts as saved when the ingestor reports at least one item created or enriched;
    // its id is kept either way, and a failure becomes zero with an empty id.
    val skillsF: Future[(Int, List[String])] =
      if (learnings.newSkills.isEmpty) Future.successful((0, List.empty))
      else
        Future
          .sequence(learnings.newSkills.map { skill =>
            persistenceService
              .dedupAndPersistSkill(skill, activity.id)
              .map { case (created, enriched, id) => (if (created + enriched > 0) 1 else 0, id) }
              .recover { case e =>
                logger.warn(s"Failed to save skill: ${e.getMessage}")
                (0, "")
              }
          })
          .map(results => (results.count(_._1 > 0), results.map(_._2)))

    val antipatternsF: Future[(Int, List[String])] =
      if (learnings.newAntipatterns.isEmpty) Future.successful((0, List.empty))
      else
        // persistNewAntipattern recovers its own failures, so no recover is needed at this level.
        Future
          .sequence(learnings.newAntipatterns.map(antipattern => persistNewAntipattern(activity, antipattern)))
          .map(results => (results.count(_._1 > 0), results.map(_._2)))

    val entitiesF: Future[(Int, List[String])] =
      if (learnings.newEntities.isEmpty) Future.successful((0, List.empty))
      else
        // Entity failures are recovered here rather than inside persistEntity, covering both the
        // ingestor call and document creation.
        Future
          .sequence(
            learnings.newEntities
              .map(entity => persistEntity(activity, entity))
              .map(_.recover { case e =>
                logger.warn(s"Failed to save entity: ${e.getMessage}")
                (0, "")
              })
          )
          .map(results => (results.count(_._1 > 0), results.map(_._2)))

    val skillUpdateFs = learnings.skillUpdates.map { update =>
      persistenceService.applySkillUpdate(
        update.skillId,
        update.newTriggerConditions,
        update.newKeywords,
        update.newInstruments,
        update.additionalGuidance
      )
    }
    // An antipattern missing from the store by now yields None and is skipped, adding no future
    // and no count.
    val antipatternUpdateFs = learnings.antipatternUpdates.flatMap { update =>
      store.findAntipattern(update.antipatternId).map(existing => applyAntipatternUpdate(update, existing))
    }
    val entityUpdateFs = learnings.entityUpdates.map { update =>
      persistenceService.applyEntityUpdate(update.entityId, update.newAliases)
    }
    // Each update adds its returned number, and an antipattern update returns 1 or 0; a failed
    // update counts 0 without failing the others.
    val updatesF: Future[Int] =
      Future
        .sequence((skillUpdateFs ++ antipatternUpdateFs ++ entityUpdateFs).map(_.recover { case _ => 0 }))
        .map(_.sum)

    // All saves and updates were started above and run concurrently; this only waits for them, and
    // each kind's failures are already recovered.
    for {
      (skillsSaved, skillIds)             <- skillsF
      (antipatternsSaved, antipatternIds) <- antipatternsF
      (entitiesSaved, entityIds)          <- entitiesF
      updatesApplied                      <- updatesF
    } yield PersistResult(
      LearningResult(skillsSaved, antipatternsSaved, entitiesSaved, updatesApplied),
      (skillIds ++ antipatternIds ++ entityIds).filter(_.nonEmpty)
    )
  }

  /**
   * Builds and stores a brand-new antipattern from a candidate: the embedding comes first, then
   * the record is saved and queued for indexing under one random id. Yields (1, id) on success and
   * (0, "") on any failure.
   */
  private def persistNewAntipattern(
      activity: Activity,
      candidate: CandidateAntipattern
  )(implicit ec: ExecutionContext): Future[(Int, String)] =
    embeddingService
      .embed(KnowledgeFormatter.formatCandidateAntipattern(candidate, nlpService), Some(candidate.name))
      .map { vector =>
        val embeddingModel = embeddingService.modelName
        val now            = Instant.now()
        // New antipatterns start at version 1, active and global, with no usage and the fixed
        // starting rates set here; source and sourceActivityId both refer to the activity.
        val antipattern = Antipattern(
          id = UUID.randomUUID().toString,
          version = 1,
          name = candidate.name,
          description = candidate.description,
          category = candidate.category,
          modelTags = List.empty,
          source = KnowledgeSource.extracted(activity.id),
          createdAt = now,
          updatedAt = now,
          indicators = candidate.indicators,
          keywords = candidate.keywords,
          embedding = Some(vector),
          embeddingModel = Some(embeddingModel),
          severity = candidate.severity,
          consequence = candidate.consequence,
          mitigation = candidate.mitigation,
          detectionRate = 0.5f,
          falsePositiveRate = 0.1f,
          status = KnowledgeStatus.Active,
          supersededBy = None,
          scope = KnowledgeScope.Global,
          usageCount = 0,
          lastUsed = None,
          sourceActivityId = Some(activity.id),
          sourceLanguage = candidate.sourceLanguage
        )
        (vector, antipattern)
      }
      .flatMap { case (vector, antipattern) =>
        for {
          // The index entry is enqueued only after the store accepted the record; if enqueue
          // fails, the stored record remains but the result still reads (0, "").
          _ <- Future.fromTry(store.saveAntipattern(antipattern))
          _ <- indexer.enqueue(antipattern.id, KnowledgeType.Antipattern, vector)
        } yield (1, antipattern.id)
      }
      .recover { case e =>
        logger.warn(s"Failed to save antipattern: ${e.getMessage}")
        (0, "")
      }

  /**
   * Saves or merges an entity through the ingestor and, when something was saved with an id,
   * attaches documents built from the activity's actions.
   */
  private def persistEntity(activity: Activity, entity: CandidateEntity)(implicit ec: ExecutionContext): Future[(Int, String)] = {
    // Only a non-empty description becomes a statement; an entity without one is saved with no
    // statements.
    val statements =
      if (entity.description.nonEmpty)
        List(KnowledgeStatement(UUID.randomUUID().toString, "description", entity.description, StatementSource.Extracted, None))
      else List.empty

    for {
      (saved, entityId) <- persistenceService.dedupAndPersistEntity(entity.name, entity.entityType, entity.aliases, statements, activity.id)
      // Document failures are recovered per document, so they do not change the returned count.
      _ <-
        if (saved > 0 && entityId.nonEmpty) persistEntityDocuments(activity, entity, entityId)
        else Future.successful(())
    } yield (saved, entityId)
  }

  /** Create documents for the successful actions the entity was extracted from. */
  private def persistEntityDocuments(
      activity: Activity,
      entity: CandidateEntity,
      entityId: String
  )(implicit ec: ExecutionContext): Future[Unit] =
    // Indices point into the activity's executed actions flattened across all reasoning loops.
    // Example: with loops of 2 and 3 actions, index 3 is the second action of the second loop.
    if (entity.relatedActionIndices.isEmpty) {
      logger.debug(s"Entity $entityId has no relatedActionIndices, skipping document creation")
      Future.successful(())
    } else {
      logger.info(
        s"Creating entity documents for entity $entityId with relatedActionIndices=${entity.relatedActionIndices.mkString(",")}"
      )
      val executedActions = activity.reasoningLoops.flatMap(_.executedActions)
      logger.debug(s"Activity has ${executedActions.size} total executed actions")
      // lift turns an out-of-range or negative index into None and failed actions are filtered
      // out, so only valid successful actions get a document; a repeated index gives a repeated
      // document.
      val documentFutures = entity.relatedActionIndices.flatMap { actionIndex =>
        executedActions
          .lift(actionIndex)
          .filter(_.success)
          .map(action => persistEntityDocument(activity, actionIndex, entityId, action))
      }
      // With no usable action left, Future.sequence is skipped.
      if (documentFutures.isEmpty) Future.successful(())
      else Future.sequence(documentFutures).map(_ => ())
    }

  private def persistEntityDocument(
      activity: Activity,
      actionIndex: Int,
      entityId: String,
      action: ExecutedActionInfo
  )(implicit ec: ExecutionContext): Future[Unit] = {
    val instrument = action.instrument
    val summary    = action.stdoutPreview.getOrElse(s"$instrument result")
    // A missing size is stored as 0.
    val sizeBytes  = action.sizeBytes.getOrElse(0L)

    // Full action output stored with the conversation, if it can be located
    val storedContent: Option[String] = (config.dataDir, config.conversationStore) match {
      // With a conversation store, the directory is derived from the conversation's title and id;
      // a failed lookup or missing conversation yields no stored content.
      case (Some(dataDir), Some(conversationStore)) =>
        conversationStore.findConversation(activity.conversationId).toOption.flatMap { conversation =>
          for {
            c      <- conversation
            dir     = ConversationDirectories.conversationPath(dataDir, c.title, c.id)
            output <- ArtifactPaths.readActionJson(dir, activity.id, actionIndex)
          } yield output
        }
      // Without a store, the directory is looked up under dataDir from the conversation id alone.
      case (Some(dataDir), None) =>
        ConversationDirectories
          .findConversationDir(dataDir, activity.conversationId)
          .flatMap(dir => ArtifactPaths.readActionJson(dir, activity.id, actionIndex))
      // Without a data directory there is no stored output.
      case _ => None
    }

    // Small outputs are inlined from the preview when no stored output exists
    val content = storedContent
      .orElse(if (action.sizeBytes.exists(_ <= 512L)) action.stdoutPreview else None)
      .map { raw =>
        // Content is sanitized whether it came from disk or from the preview; the second value
        // returned by sanitize is not used.
        val (sanitized, _) = PromptSanitizer.sanitize(raw)
        // The cut keeps the first maxInlineDocContentBytes characters of the sanitized text.
        if (sanitized.length > config.maxInlineDocContentBytes) sanitized.take(config.maxInlineDocContentBytes)
        else sanitized
      }

    val contentType = "text/plain"
    val label = instrument match {
      case "file_write"  => "Written file"
      case "file_read"   => "File content"
      case "web_assist"  => "HTTP response"
      case "run_command" => "Command output"
      case other         => s"$other result"
    }
    // The first line of the summary, within its first 60 characters. Example: summary "Saved 3
    // rows\nok" from run_command gives the title "Command output — Saved 3 rows".
    val firstLine = summary.take(60).takeWhile(c => c != '\n' && c != '\r')
    val title =
      // A summary starting with a line break, or whose first line is a single character, gives the
      // bare label.
      if (firstLine.nonEmpty && firstLine != summary.take(1)) s"$label \u2014 $firstLine"
      else label

    val documentId = UUID.randomUUID().toString
    // Built without an embedding; the copy below adds the vector and model name once the embed
    // call succeeds.
    val document = EntityDocument(
      id = documentId,
      entityId = entityId,
      title = title,
      summary = summary,
      content = content,
      sizeBytes = sizeBytes,
      contentType = contentType,
      instrument = instrument,
      sourceActivityId = activity.id,
      sourceActionIndex = actionIndex,
      sourceConversationId = Some(activity.conversationId),
      createdAt = Instant.now()
    )

    // The embedding text joins title and summary, not the full content. The document is saved,
    // then queued for indexing; any failure is logged and becomes a successful Unit, so sibling
    // documents and the entity count are unaffected.
    embeddingService
      .embed(s"$title. $summary", Some(title))
      .map { vector =>
        (vector, document.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.modelName)))
      }
      .flatMap { case (vector, embedded) =>
        Future
          .fromTry(store.saveEntityDoc(embedded))
          .flatMap { _ =>
            indexer
              .enqueue(documentId, KnowledgeType.EntityDocument, vector)
              .map { _ =>
                logger.debug(s"Persisted entity document '$title' for entity $entityId from action $actionIndex")
              }
          }
      }
      .recover { case e =>
        logger.warn(s"Failed to persist entity document for action $actionIndex: ${e.getMessage}")
      }
  }

  /** Merge an update into an existing antipattern; re-embeds it when its text changed. Yields 1 if it was stored. */
  private def applyAntipatternUpdate(
      update: AntipatternUpdate,
      existing: Antipattern
  )(implicit ec: ExecutionContext): Future[Int] = {
    // Lists are appended and deduplicated with existing entries first; a new mitigation goes after
    // a blank line. Example: "Pin versions" plus "Use a lockfile" becomes "Pin versions\n\nUse a
    // lockfile".
    val updated = existing.copy(
      version = existing.version + 1,
      indicators = (existing.indicators ++ update.newIndicators).distinct,
      keywords = (existing.keywords ++ update.newKeywords).distinct,
      mitigation = update.additionalMitigation
        .map(mitigation => s"${existing.mitigation}\n\n$mitigation")
        .getOrElse(existing.mitigation),
      updatedAt = Instant.now()
    )

    // Any new indicator, keyword or mitigation triggers a new vector; otherwise only version and
    // timestamp change and the stored embedding is kept.
    val needsReembedding =
      update.additionalMitigation.isDefined || update.newIndicators.nonEmpty || update.newKeywords.nonEmpty

    if (needsReembedding) {
      embeddingService
        .embed(KnowledgeFormatter.formatAntipattern(updated, nlpService), Some(updated.name))
        .map { vector =>
          (vector, updated.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.modelName)))
        }
        .flatMap { case (vector, reembedded) =>
          // updateAntipattern yields false when the record is gone; then no index entry is queued
          // and the update counts 0.
          Future.fromTry(store.updateAntipattern(reembedded)).flatMap { stillExists =>
            val indexed =
              // The fresh vector is queued under the existing id.
              if (stillExists) indexer.enqueue(existing.id, KnowledgeType.Antipattern, vector)
              else {
                logger.debug(
                  s"Antipattern ${existing.id} was deleted while a background update was in flight \u2014 dropping the update"
                )
                Future.successful(())
              }
            indexed.map(_ => if (stillExists) 1 else 0)
          }
        }
    } else {
      Future.fromTry(store.updateAntipattern(updated)).map { stillExists =>
        if (stillExists) 1
        else {
          logger.debug(
            s"Antipattern ${existing.id} was deleted while a background update was in flight \u2014 dropping the update"
          )
          0
        }
      }
    }
  }

  /** Update per-model success stats of the skills matched for the activity. */
  private def updateSkillStats(activity: Activity): Int = {
    // The activity counts as succeeded only if it ran at least one action and every action
    // succeeded; zero actions counts as a failure.
    val executedActions = activity.reasoningLoops.flatMap(_.executedActions)
    val matchedSkills   = activity.enrichment.map(_.matchedSkills).getOrElse(List.empty)
    val successCount    = executedActions.count(_.success)
    val actionCount     = executedActions.size
    val succeeded       = actionCount > 0 && successCount == actionCount

    matchedSkills.foreach { skillMatch =>
      Try {
        store.findSkill(skillMatch.skillId).foreach { skill =>
          val modelTags =
            // The configured model's tag is updated and other models' tags stay as they are; a
            // model without a tag gets a new one with one use.
            if (skill.modelTags.exists(_.modelId == config.modelId))
              skill.modelTags.map { tag =>
                if (tag.modelId == config.modelId) {
                  val usageCount = tag.usageCount + 1
                  // Running mean of outcomes. Example: rate 0.5 over 4 uses; a success gives
                  // (0.5*4+1)/5 = 0.6 and a failure gives 2/5 = 0.4.
                  val successRate =
                    if (succeeded) (tag.successRate * tag.usageCount + 1.0f) / usageCount
                    else tag.successRate * tag.usageCount / usageCount
                  ModelTag(tag.modelId, tag.provider, true, tag.avgTokensUsed, successRate, usageCount, Some(Instant.now()))
                } else tag
              }
            else
              // First use by this model: the rate is 1.0 or 0.0 from this single outcome, and the
              // provider is recorded as "local".
              skill.modelTags :+ ModelTag(
                config.modelId,
                "local",
                true,
                0,
                if (succeeded) 1.0f else 0.0f,
                1,
                Some(Instant.now())
              )

          // Effectiveness is the usage-weighted mean over all tags. Example: tags (0.6, 5 uses)
          // and (1.0, 1 use) give (3+1)/6 ≈ 0.67; with zero total usage the old score stays.
          val totalUsage = modelTags.map(_.usageCount).sum
          val effectiveness =
            if (totalUsage > 0) modelTags.map(tag => tag.successRate * tag.usageCount).sum / totalUsage
            else skill.effectivenessScore

          // The skill's own usageCount counts uses across all models, separately from each tag's
          // count.
          val updated = skill.copy(modelTags = modelTags, updatedAt = Instant.now(), effectivenessScore = effectiveness,
            usageCount = skill.usageCount + 1, lastUsed = Some(Instant.now()))
          // false means the skill was deleted after it was read, so the update is dropped.
          store.updateSkill(updated) match {
            case Success(true) =>
              logger.debug(s"Updated skill stats - skillId=${skill.id}, success=$succeeded, newEffectiveness=$effectiveness")
            case Success(false) =>
              logger.debug(s"Skill ${skill.id} was deleted while a stats update was in flight \u2014 dropping the update")
            case Failure(e) =>
              logger.debug(s"Failed to update skill stats for ${skillMatch.skillId}: ${e.getMessage}")
              logger.warn("Failed to update skill stats")
          }
        }
      } match {
        // Catches exceptions thrown by findSkill or while building the update, so one bad skill
        // does not stop the loop over the rest.
        case Failure(e) =>
          logger.debug(s"Failed to update skill stats for ${skillMatch.skillId}: ${e.getMessage}")
          logger.warn("Failed to update skill stats")
        case Success(_) =>
      }
    }
    // Returns how many skills were matched, not how many were updated.
    matchedSkills.size
  }

  /** Record usage by the configured model on the antipatterns matched for the activity. */
  private def updateAntipatternStats(activity: Activity): Int = {
    // Unlike skills, no success rate is computed: only use counts and timestamps change, and a new
    // tag starts at rate 0.0.
    val matchedAntipatterns = activity.enrichment.map(_.matchedAntipatterns).getOrElse(List.empty)

    matchedAntipatterns.foreach { antipatternMatch =>
      Try {
        store.findAntipattern(antipatternMatch.antipatternId).foreach { antipattern =>
          val modelTags =
            if (antipattern.modelTags.exists(_.modelId == config.modelId))
              antipattern.modelTags.map { tag =>
                if (tag.modelId == config.modelId)
                  ModelTag(
                    tag.modelId,
                    tag.provider,
                    true,
                    tag.avgTokensUsed,
                    tag.successRate,
                    tag.usageCount + 1,
                    Some(Instant.now())
                  )
                else tag
              }
            else
              antipattern.modelTags :+ ModelTag(config.modelId, "local", true, 0, 0.0f, 1, Some(Instant.now()))

          val updated = antipattern.copy(modelTags = modelTags, updatedAt = Instant.now(),
            usageCount = antipattern.usageCount + 1, lastUsed = Some(Instant.now()))
          store.updateAntipattern(updated) match {
            case Success(true) =>
              logger.debug(s"Updated antipattern stats - antipatternId=${antipattern.id}")
            case Success(false) =>
              logger.debug(
                s"Antipattern ${antipattern.id} was deleted while a stats update was in flight \u2014 dropping the update"
              )
            case Failure(e) =>
              logger.debug(s"Failed to update antipattern stats for ${antipatternMatch.antipatternId}: ${e.getMessage}")
              logger.warn("Failed to update antipattern stats")
          }
        }
      } match {
        case Failure(e) =>
          logger.debug(s"Failed to update antipattern stats for ${antipatternMatch.antipatternId}: ${e.getMessage}")
          logger.warn("Failed to update antipattern stats")
        case Success(_) =>
      }
    }
    matchedAntipatterns.size
  }

  /** Count a use of every entity referenced by the activity. */
  private def updateEntityUsage(activity: Activity): Int = {
    // One timestamp is shared by every entity touched in this call.
    val entityReferences = activity.enrichment.map(_.entityReferences).getOrElse(List.empty)
    val now              = Instant.now()

    entityReferences.foreach { reference =>
      Try {
        store.findEntity(reference.entityId).foreach { entity =>
          // Each reference counts once, so an entity referenced twice gets two increments, each
          // from a fresh read.
          val updated = entity.copy(updatedAt = now, usageCount = entity.usageCount + 1, lastUsed = Some(now))
          store.updateEntity(updated) match {
            case Success(true) =>
              logger.debug(s"Updated entity usage - entityId=${entity.id}, newCount=${updated.usageCount}")
            case Success(false) =>
              logger.debug(s"Entity ${entity.id} was deleted while a usage update was in flight \u2014 dropping the update")
            case Failure(e) =>
              logger.debug(s"Failed to update entity usage for ${reference.entityId}: ${e.getMessage}")
              logger.warn("Failed to update entity usage")
          }
        }
      } match {
        case Failure(e) =>
          logger.debug(s"Failed to update entity usage for ${reference.entityId}: ${e.getMessage}")
          logger.warn("Failed to update entity usage")
        case Success(_) =>
      }
    }
    entityReferences.size
  }

  /** Add the activity as an example to each matched skill, keeping the last 10 examples. */
  private def recordSkillExamples(activity: Activity): Int = {
    val executedActions = activity.reasoningLoops.flatMap(_.executedActions)
    val matchedSkills   = activity.enrichment.map(_.matchedSkills).getOrElse(List.empty)
    val successCount    = executedActions.count(_.success)
    val actionCount     = executedActions.size
    // Example: 3 actions with 2 successes is Partial; zero actions or zero successes is Failed.
    val outcome =
      if (actionCount > 0 && successCount == actionCount) SkillExampleOutcome.Success
      else if (successCount > 0) SkillExampleOutcome.Partial
      else SkillExampleOutcome.Failed
    // Missing raw text gives an empty input, and long input is cut to 200 characters; the summary
    // lists each action's instrument, e.g. "use_instrument(run_command);
    // use_instrument(file_read)".
    val input         = activity.input.rawText.getOrElse("").take(200)
    val actionSummary = executedActions.map(action => s"use_instrument(${action.instrument})").mkString("; ")

    matchedSkills.foreach { skillMatch =>
      Try {
        store.findSkill(skillMatch.skillId).foreach { skill =>
          val example  = SkillExample(input, actionSummary, outcome, config.modelId)
          // Keeps the newest 10: with 10 stored, adding one drops the oldest.
          val examples = (skill.examples :+ example).takeRight(10)
          val updated  = skill.copy(updatedAt = Instant.now(), examples = examples)
          store.updateSkill(updated) match {
            case Success(true) =>
              logger.debug(s"Added example to skill ${skill.id} - outcome=$outcome")
            case Success(false) =>
              logger.debug(
                s"Skill ${skill.id} was deleted while an example recording was in flight \u2014 dropping the update"
              )
            case Failure(e) =>
              logger.debug(s"Failed to record skill example for ${skillMatch.skillId}: ${e.getMessage}")
              logger.warn("Failed to record skill example")
          }
        }
      } match {
        case Failure(e) =>
          logger.debug(s"Failed to record skill example for ${skillMatch.skillId}: ${e.getMessage}")
          logger.warn("Failed to record skill example")
        case Success(_) =>
      }
    }
    matchedSkills.size
  }

  /** Partition a list of Either into (Lefts, Rights) */
  private def partitionEithers[A, B](list: List[Either[A, B]]): (List[A], List[B]) = {
    // Both lists keep the input order, so new items and updates stay in the order the candidates
    // were given.
    val lefts  = list.collect { case Left(v) => v }
    val rights = list.collect { case Right(v) => v }
    (lefts, rights)
  }
}
