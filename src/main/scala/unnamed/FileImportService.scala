/*
 * Imports a batch of text files into the knowledge store by asking the cognition provider to
 * extract skills and entities from each file and persisting what it returns. importFiles handles
 * an empty request directly and otherwise hands the batch to importFilesInSession, through the
 * session registry when a non-blank session id is given. Files are processed one after another:
 * each one is checked, sanitized, sent through two extraction prompts, and its results are
 * deduplicated and saved through a KnowledgeIngestor. Every stage emits a KnowledgeImportEvent
 * through reportProgress. A session remembers the fingerprints of files it has already imported,
 * so re-submitted files are skipped.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import unnamed.ExtractionModels.{ExtractedEntitiesResponse, ExtractedSkillsResponse as SkillsResponse}

import java.util.UUID
import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class FileImportService(cognitionProvider: SwappableCognitionProvider, store: KnowledgeSchema, embeddingService: SwappableEmbeddingService, indexer: ImportGateway, nlpService: Option[ModelLoader], progressListener: (KnowledgeImportEvent) => Unit, sessionRegistry: ImportSessionRegistry, usageSink: UsageSinks.UserUsageSink) extends LazyLogging {

  /**
   * Built on first use; the 0.85F and the optional NLP loader are passed to the ingestor
   * unchanged.
   */
  private lazy val persistenceService: KnowledgeIngestor = new KnowledgeIngestor(store, indexer, embeddingService, 0.85F, nlpService)

  def importFiles(request: FileImportRequest, activityId: String, language: Option[String])(implicit context: ExecutionContext): Future[FileImportResponse] = {
    val importId = UUID.randomUUID().toString
    val total = request.files.size
    // A session id that is blank after trimming, such as "  ", is treated as no session, so no
    // files are skipped and skipped stays None in events and the response.
    val sessionId = request.importSessionId.map(_.trim).filter(_.nonEmpty)
    logger.debug("File import {} rendering prompts in language={}", importId, language)
    // An empty request still emits a Started and Completed pair, so listeners see a finished
    // import, and returns one error with an empty file name.
    if (request.files.isEmpty) {
      reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Started, total = Some(total)))
      reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Completed, total = Some(total), imported = Some(0), failed = Some(0)))
      Future.successful(FileImportResponse(0, 0, List(FileImportError.create("", "No files provided"))))
    } else sessionId match {
      case Some(id) => sessionRegistry.runImport(id, () => importFilesInSession(total, importId, request, sessionId, activityId, language))
      case None => importFilesInSession(total, importId, request, sessionId, activityId, language)
    }
  }

  /**
   * Files run strictly in sequence through the fold below, so the mutable counters and error
   * buffer are only changed by one file's callback at a time.
   */
  private def importFilesInSession(total: Int, importId: String, request: FileImportRequest, sessionId: Option[String], activityId: String, language: Option[String])(implicit context: ExecutionContext): Future[FileImportResponse] = {
    var imported = 0
    var failed = 0
    var skipped = 0
    val errors = ListBuffer[FileImportError]()

    def processFile(file: IncomingFile): Future[Either[FileImportError, Unit]] = {
      val name = file.name
      val lowerName = name.toLowerCase
      // The extension check ignores case, so "NOTES.MD" is accepted.
      val supported = lowerName.endsWith(".txt") || lowerName.endsWith(".md")
      if (!supported) {
        Future.successful(Left(FileImportError.create(name, "Unsupported file extension. Only .txt and .md files are accepted.")))
      } else {
        val (sanitized, _) = PromptSanitizer.sanitize(file.content)
        // The length is measured after sanitizing and trimming, so a file of 30 characters that
        // sanitizes down to 19 is rejected.
        if (sanitized.trim.length < 20) {
          Future.successful(Left(FileImportError.create(name, "File content is too short after sanitization (minimum 20 characters).")))
        } else {
          val skillPrompt = SynthesisPromptBuilder.skillSynthesisPrompt(sanitized, None, None, None, language)
          val entityPrompt = SynthesisPromptBuilder.entityExtractionPrompt(sanitized, None, language)
          // Both extraction futures are created before the for-comprehension, so the skill call
          // and the entity call run at the same time, and each records its own usage or lost call.
          val skillsFuture = cognitionProvider.extractJson[SkillsResponse](skillPrompt, activityId).andThen {
            case Success((_, usage)) => KnowledgeUsageWriter.recordKnowledgeUsage(usageSink, s"file import skill synthesis ('$name')")(usage)
            case Failure(e) => KnowledgeUsageWriter.recordLostCalls(usageSink, s"file import skill synthesis ('$name')", e)
          }
          val entitiesFuture = cognitionProvider.extractJson[ExtractedEntitiesResponse](entityPrompt, activityId).andThen {
            case Success((_, usage)) => KnowledgeUsageWriter.recordKnowledgeUsage(usageSink, s"file import entity extraction ('$name')")(usage)
            case Failure(e) => KnowledgeUsageWriter.recordLostCalls(usageSink, s"file import entity extraction ('$name')", e)
          }.recover { case e =>
            logger.debug("Entity extraction failed during file import for activity {}: {}", activityId: Any, e.getMessage)
            (ExtractedEntitiesResponse(entities = List.empty), None)
          }
          // A failed skill extraction is recovered below as a failure of this file only, so the
          // remaining files are still processed.
          (for {
            (skillsResponse, _) <- skillsFuture
            (entitiesResponse, _) <- entitiesFuture
            // All skills of a file are persisted concurrently, and entity persistence starts only
            // after every skill has been saved.
            _ <- if (skillsResponse.skills.isEmpty) Future.successful(()) else Future.sequence(skillsResponse.skills.map { item =>
              val candidate = CandidateSkill(name = item.name, description = item.description, category = item.category, triggerConditions = item.triggerConditions, keywords = item.keywords, guidance = item.guidance, requiredInstruments = item.requiredInstruments, sourceLanguage = None)
              persistenceService.dedupAndPersistSkill(candidate, activityId)
            }).map(_ => ())
            _ <- if (entitiesResponse.entities.isEmpty) Future.successful(()) else Future.sequence(entitiesResponse.entities.map { candidate =>
              // Every statement gets a new random id and is marked as extracted, with no
              // validation time.
              val statements = candidate.statements.map(item => KnowledgeStatement(id = UUID.randomUUID().toString, predicate = item.predicate, value = item.value, source = StatementSource.Extracted, validatedAt = None))
              persistenceService.dedupAndPersistEntity(name = candidate.name, rawType = candidate.entityType, aliases = candidate.aliases, statements = statements, interactionId = activityId)
            }).map(_ => ())
          } yield {
            Right(())
          }).recover { case e if skillsFuture.value.exists(_.isFailure) =>
            logger.debug("Skill extraction failed during file import for activity {}: {}", activityId: Any, e.getMessage)
            Left(FileImportError.create(name, "Skill extraction failed."))
          }
        }
      }
    }
    reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Started, total = Some(total)))
    // Each file's work is chained onto the previous file's future, so a file starts only after the
    // one before it has finished.
    val processed = request.files.zipWithIndex.foldLeft(Future.successful(())) { case (previous, (file, index)) =>
      previous.flatMap { _ =>
        // The counts in this event are those from earlier files only; skipped is sent only when
        // there is a session.
        reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Importing, file = Some(file.name), index = Some(index + 1), total = Some(total), imported = Some(imported), failed = Some(failed), skipped = sessionId.map(_ => skipped)))
        // The fingerprint covers both the name and the content, so the same text under another
        // name is imported again.
        val fingerprint = ImportSessionRegistry.digest(file.name, file.content)
        sessionId match {
          // a file already imported in this session is skipped without being processed again
          case Some(id) if sessionRegistry.hasImportedFingerprint(id, fingerprint) =>
            logger.debug("Skipping re-submitted file (fingerprint={}, session={})", fingerprint.take(12), id)
            skipped += 1
            reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Imported, file = Some(file.name), index = Some(index + 1), total = Some(total), imported = Some(imported), failed = Some(failed), skipped = sessionId.map(_ => skipped), message = Some("Already imported in this import session")))
            Future.successful(())
          case _ =>
            // A Left counts as failed with its error kept, and its fingerprint is not stored, so
            // resubmitting it in the same session retries it.
            processFile(file).map {
              case Left(error) =>
                failed += 1
                errors += error
                reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Failed, file = Some(file.name), index = Some(index + 1), total = Some(total), imported = Some(imported), failed = Some(failed), skipped = sessionId.map(_ => skipped), message = Some(error.error)))
              case Right(_) =>
                imported += 1
                // Storing the fingerprint only after success means a later copy in this same
                // request or session is skipped.
                sessionId.foreach(id => sessionRegistry.touchSession(id).importedFingerprints.add(fingerprint))
                reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Imported, file = Some(file.name), index = Some(index + 1), total = Some(total), imported = Some(imported), failed = Some(failed), skipped = sessionId.map(_ => skipped)))
            }
        }
      }
    }
    processed.map { _ =>
      reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Completed, total = Some(total), imported = Some(imported), failed = Some(failed), skipped = sessionId.map(_ => skipped)))
      FileImportResponse(imported = imported, failed = failed, errors = errors.toList, skipped = sessionId.map(_ => skipped))
    }.andThen {
      case Failure(exception) =>
        logger.debug("File import {} failed: {}", importId: Any, exception.getMessage)
        logger.warn("File import failed")
        reportProgress(KnowledgeImportEvent(importId, KnowledgeImportEvent.Kind.Files, KnowledgeImportEvent.Status.Error, message = Some(Option(exception.getMessage).getOrElse(exception.getClass.getSimpleName))))
    }
  }

  private def reportProgress(event: KnowledgeImportEvent): Unit = {
    // Only the length of the file name is logged, not the name itself.
    logger.debug("Knowledge import {} progress: kind={} status={} file={} index={} total={}", event.importId: Any, event.kind: Any, event.status: Any, event.file.map(_.length).getOrElse(0).toString + " chars", event.index.map(_.toString).getOrElse("-"), event.total.map(_.toString).getOrElse("-"))
    // Exceptions from the listener are logged and swallowed, so a broken listener cannot stop or
    // fail an import.
    try {
      progressListener(event)
    } catch {
      case exception: Exception =>
        logger.debug("Knowledge import progress listener failed for import {}: {}", event.importId: Any, exception.getMessage)
        logger.warn("Knowledge import progress listener failed")
    }
  }
}
