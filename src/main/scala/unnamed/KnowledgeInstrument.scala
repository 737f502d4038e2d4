/*
 * Routes a JSON `command` argument to one of three asynchronous flows that share one knowledge
 * store and its embedding and indexing services. Search sends one query to the optional retrieval
 * client and prints capped lists of skills and antipatterns. Learn sanitizes text, starts two LLM
 * extractions at once, then stores skills through a lazily built ingestor and stores each entity
 * with an embedded, indexed document. Recall finds a stored entity document by id, by entity name
 * and title, or by ranked query text, and falls back to an entity's statements. Bad input and
 * failed lookups come back as Error-status results rather than failed futures.
 */
package unnamed

import java.nio.file.Path
import java.time.Instant
import java.util.UUID

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument._
import io.circe.Json
import io.circe.syntax._
import unnamed.ExtractionModels.{ExtractedEntitiesResponse, ExtractedSkillsResponse}

import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContext, Future}

/**
 * Unified Instrument for all knowledge operations: search, learn, and recall.
 *
 * Three commands via a `command` parameter:
 * - **search**: Find relevant skills and antipatterns via hybrid search
 * - **learn**: Decompose structured text into focused skills with entity extraction
 * - **recall**: Retrieve stored entity content by query terms or identifiers
 *
 * @param cognitionProvider  The LLM provider for skill synthesis and entity extraction.
 * @param store              The central knowledge store.
 * @param embeddingService   Service for generating embedding vectors.
 * @param indexer            Gateway that indexes persisted entity documents.
 * @param dataDir            Optional root data directory for attachment resolution in recall.
 * @param findSkillMaxSkills Maximum number of skills to return per search.
 * @param findSkillMaxAntipatterns Maximum number of antipatterns to return per search.
 * @param retriever          Optional search client (None if not configured).
 */
class KnowledgeInstrument(
  cognitionProvider: CognitionProvider,
  store: KnowledgeStore,
  embeddingService: EmbeddingService,
  indexer: ImportGateway,
  dataDir: Option[Path],
  findSkillMaxSkills: Int,
  findSkillMaxAntipatterns: Int,
  retriever: Option[KnowledgeSearchClient]
)
  extends LazyLogging with Instrument {

  /**
   * Lazy, so it is built on the first learn call, the only flow that uses it. It wraps the same
   * store, indexer and embedding service that learn also calls directly when it writes entity
   * documents.
   */
  private lazy val persistenceService = new KnowledgeIngestor(store, indexer, embeddingService, 0.85f, None)

  override val name: String = "knowledge"

  override val origin: InstrumentOrigin = InstrumentOrigin.Internal

  override val riskLevel: RiskLevel = RiskLevel.LocalWrite

  /**
   * The schema requires only `command`. Each execute method checks its own required fields. The
   * maxChars default of 16384 here must match the fallback in executeRecall.
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name,
    InstrumentCategory.Process,
    "Unified knowledge instrument with three commands. " +
      "Command 'search': find relevant skills and antipatterns via hybrid search. " +
      "Parameters: query (required string, the search query describing what you need). " +
      "Command 'learn': decompose structured text into focused skills with entity extraction. " +
      "Parameters: skill_text (required string, raw skill text content), name (optional string, skill name theme), " +
      "category (optional string, e.g. devops, coding, workflow), focus (optional string, focus directive for the LLM). " +
      "Command 'recall': retrieve stored entity content by a query or by identifiers. " +
      "Parameters: query (string, free-text search across entity documents), or documentId (string, exact document ID from entity hints), " +
      "or entityName (string, entity name to look up), title (string, used only together with entityName to narrow results), " +
      "maxChars (optional integer, default 16384).",
    AccessMode.Exclusive,
    Platform.All,
    InstrumentHelpers.makeSchemaWithRequired(
      List("command"),
      "command" -> InstrumentHelpers.enumProp(List("search", "learn", "recall"),
        "The operation to perform: 'search' for skill/antipattern lookup, 'learn' to ingest skill text, 'recall' to retrieve entity data"),
      "query" -> InstrumentHelpers.prop("string",
        "For 'search': skill/antipattern search query. For 'recall': free-text search across entity documents"),
      "skill_text" -> InstrumentHelpers.prop("string",
        "Raw skill text content to learn from (e.g. contents of a skill.md file, for learn command)"),
      "focus" -> InstrumentHelpers.prop("string",
        "Optional focus directive for the LLM when learning (e.g. 'focus on deployment pipeline steps')"),
      "name" -> InstrumentHelpers.prop("string",
        "Optional skill name theme; skills will be decomposed into focused sub-skills (for learn command)"),
      "category" -> InstrumentHelpers.prop("string",
        "Optional skill category such as devops, coding, workflow (for learn command)"),
      "documentId" -> InstrumentHelpers.prop("string",
        "Exact document ID from entity hints to retrieve directly (for recall command)"),
      "entityName" -> InstrumentHelpers.prop("string",
        "Entity name to look up documents for (for recall command)"),
      "title" -> InstrumentHelpers.prop("string",
        "Document title substring — only used together with entityName to narrow results (for recall command)"),
      "maxChars" -> InstrumentHelpers.propWithDefault("integer",
        "Maximum characters to return from recall (default 16384)",
        Json.fromInt(16384))
    ),
    InstrumentHelpers.makeSchema(
      "result" -> InstrumentHelpers.prop("string", "Result summary")
    ),
    List("knowledge_store"),
    180000L,
    600000L,
    List("knowledge", "search", "learn", "skill", "recall", "entity", "antipattern", "guidance", "teach", "instruction")
  )

  override def invoke(arguments: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    // A missing or non-string command becomes "", and trimming and lowercasing let " Search "
    // match "search".
    val command = arguments.hcursor.get[String]("command").getOrElse("").trim.toLowerCase

    command match {
      case "search" =>
        executeSearch(arguments, context)
      case "learn" =>
        executeLearn(arguments, context)
      case "recall" =>
        // Recall needs no invocation context, unlike search and learn.
        executeRecall(arguments)
      // An empty or unknown command returns INVALID_COMMAND and echoes the normalized value, so a
      // missing command shows as ''.
      case _ =>
        Future.successful(InstrumentResult.stdio(
          stdout = "",
          stderr = s"Invalid or missing command '$command'. Valid commands: search, learn, recall.",
          status = InstrumentResultStatus.Error,
          error = Some(InstrumentError("INVALID_COMMAND", "Valid commands are: search, learn, recall", None))
        ))
    }
  }

  /**
   * Reports healthy without probing the retriever, store or LLM provider.
   */
  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  // ── search ──────────────────────────────────────────────────────────────────

  /**
   * Execute a knowledge search via the configured search client (hybrid search).
   */
  private def executeSearch(arguments: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    // The start time is taken before validation, so even the empty-query error carries a duration.
    val startTime = System.currentTimeMillis()
    val query = arguments.hcursor.get[String]("query").getOrElse("")

    // A whitespace-only query is rejected before the retriever is checked, so a missing query is
    // reported even when no retriever is configured.
    if (query.trim.isEmpty) {
      val duration = System.currentTimeMillis() - startTime
      Future.successful(InstrumentResult.stdio(
        stdout = "",
        stderr = "query parameter is required for search command",
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("INVALID_INPUT", "query parameter is required for search command", None)),
        durationMs = duration
      ))
    } else retriever match {
      case Some(searchClient) =>
        // One query returns both lists, so the third argument is the larger of the two caps. Each
        // list is then cut on its own: with caps 5 and 3 the query passes 5 and keeps up to 5
        // skills and 3 antipatterns.
        val retrievalQuery = RetrievalQuery(
          query,
          RetrievalScope(),
          math.max(findSkillMaxSkills, findSkillMaxAntipatterns),
          Some(context.activityId)
        )

        // The duration is measured inside the callback, so it includes the remote search time.
        searchClient.execute(retrievalQuery).map { result =>
          val duration = System.currentTimeMillis() - startTime
          val limitedSkills = result.matchedSkills.take(findSkillMaxSkills)
          val limitedAntipatterns = result.matchedAntipatterns.take(findSkillMaxAntipatterns)

          val sb = ListBuffer[String]()

          // Format skills
          if (limitedSkills.nonEmpty) {
            sb += s"Found ${limitedSkills.size} skill(s):"
            for (skill <- limitedSkills) {
              sb += s"  - ${skill.skill.name}: ${skill.skill.description}"
              if (skill.skill.guidance.nonEmpty) {
                // Guidance over 200 characters is cut to 200 and gets "...". A 250-character
                // guidance prints as 203 characters.
                val guidance = if (skill.skill.guidance.length > 200) skill.skill.guidance.take(200) + "..."
                else skill.skill.guidance
                sb += s"    Guidance: $guidance"
              }
            }
          } else {
            // The skills section always prints a line, while the antipattern section below is left
            // out entirely when it is empty.
            sb += "No matching skills found."
          }

          // Format antipatterns
          if (limitedAntipatterns.nonEmpty) {
            // The leading newline, joined with "\n" at the end, leaves a blank line between the
            // two sections.
            sb += s"\nFound ${limitedAntipatterns.size} antipattern(s) to avoid:"
            for (ap <- limitedAntipatterns) {
              sb += s"  - ${ap.antipattern.name} [${ap.antipattern.severity.toString.toLowerCase}]: ${ap.antipattern.description}"
              sb += s"    Mitigation: ${ap.antipattern.mitigation}"
            }
          }

          // Only the first 80 characters of the query go to the info log.
          logger.info(
            "knowledge (search) complete - query='{}', skills={}, antipatterns={}, duration={}ms",
            query.take(80), limitedSkills.size, limitedAntipatterns.size, duration
          )

          InstrumentResult.stdio(
            stdout = sb.mkString("\n"),
            durationMs = duration
          )
        }.recover {
          // Turns any failure of the search future into a SEARCH_FAILED result. The exception text
          // goes to stderr and the debug log, and the warn line carries no details.
          case e: Throwable =>
            val duration = System.currentTimeMillis() - startTime
            logger.debug("knowledge (search) failed (queryLength={}): {}", query.length, e.getMessage)
            logger.warn("knowledge (search) failed")
            InstrumentResult.stdio(
              stdout = "",
              stderr = s"Search failed: ${e.getMessage}",
              status = InstrumentResultStatus.Error,
              error = Some(InstrumentError("SEARCH_FAILED", e.getMessage, None)),
              durationMs = duration
            )
        }

      // With no retriever configured, search reports SEARCH_UNAVAILABLE instead of failing.
      case None =>
        val duration = System.currentTimeMillis() - startTime
        Future.successful(InstrumentResult.stdio(
          stdout = "",
          stderr = "Search is unavailable — knowledge retriever is not configured",
          status = InstrumentResultStatus.Error,
          error = Some(InstrumentError("SEARCH_UNAVAILABLE", "Search is unavailable — knowledge retriever is not configured", None)),
          durationMs = duration
        ))
    }
  }

  // ── learn ───────────────────────────────────────────────────────────────────

  /**
   * Execute skill learning: sanitize text → render prompts in agent language →
   * extract skills/entities → persist.
   */
  private def executeLearn(
    arguments: Json,
    context: InvocationContext
  )(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val skillText = InstrumentHelpers.extractTextParam(arguments, "skill_text")
    // Blank optional strings count as absent. Non-blank values are passed on untrimmed.
    val name = arguments.hcursor.get[String]("name").toOption.filter(_.trim.nonEmpty)
    val category = arguments.hcursor.get[String]("category").toOption.filter(_.trim.nonEmpty)
    val focusDirective = arguments.hcursor.get[String]("focus").toOption.filter(_.trim.nonEmpty)

    // This check runs before startTime exists, so this error result carries no measured duration.
    if (skillText.trim.isEmpty) {
      return Future.successful(InstrumentResult.stdio(
        stdout = "",
        stderr = "skill_text cannot be empty",
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("INVALID_INPUT", "skill_text cannot be empty", None))
      ))
    }
    val startTime = System.currentTimeMillis()

    // Sanitize input text
    val (sanitizedText, sanitizationReport) = SanitizationService.sanitizeWithReport(skillText)

    // The length limit applies after sanitizing and trimming. A long input that sanitizes down to
    // 15 characters is still rejected with CONTENT_TOO_SHORT.
    if (sanitizedText.trim.length < 20) {
      val duration = System.currentTimeMillis() - startTime
      return Future.successful(InstrumentResult.stdio(
        stdout = "",
        stderr = "Sanitized skill text is too short to form a meaningful skill",
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("CONTENT_TOO_SHORT", "Sanitized skill text is too short to form a meaningful skill", None)),
        durationMs = duration
      ))
    }

    // Render prompts in the agent's configured language via the context
    val _ = ActivityContext.withActivityId(context.activityId) {
      // Only this debug line runs inside the activity scope. The language itself reaches the
      // prompts as the context.agentLanguage argument below.
      logger.debug("knowledge (learn) rendering prompts in agent language '{}'", context.agentLanguage.getOrElse("default"))
    }

    // The skill prompt gets name, category, focus and language. The entity prompt below gets only
    // text, focus and language.
    val skillSynthesisPrompt = SynthesisPromptBuilder.skillSynthesisPrompt(
      sanitizedText,
      name,
      category,
      focusDirective,
      context.agentLanguage
    )

    val entityExtractionPrompt = SynthesisPromptBuilder.entityExtractionPrompt(
      sanitizedText,
      focusDirective,
      context.agentLanguage
    )

    // Both LLM calls start right away and run concurrently
    val skillSynthesis = cognitionProvider.extractJson[ExtractedSkillsResponse](
      skillSynthesisPrompt,
      context.activityId
    )

    // Both futures are created before the for-comprehension, so the two LLM calls run at the same
    // time. If they were created inside it, entity extraction would wait for synthesis. On
    // failure, entity extraction falls back to an empty entity list plus a usage description of
    // the lost attempts, so learning still completes. Skill synthesis has no such recovery, and
    // its failure fails the whole returned future.
    val entityExtraction = cognitionProvider.extractJson[ExtractedEntitiesResponse](
      entityExtractionPrompt,
      context.activityId
    ).recover {
      case e: Throwable =>
        logger.warn("Entity extraction failed during knowledge (learn): {}", e.getMessage)
        // degrade gracefully: skip entity extraction
        (ExtractedEntitiesResponse(List.empty), ProviderFailureClassifier.describeLostAttempts(e))
    }

    // Skills are stored before entities because each entity document's summary lists the stored
    // skill names. A step starts only after the one before it completes.
    for {
      // Step 1: Skill synthesis
      (synthesizedSkills, synthLlmInfo) <- skillSynthesis

      // Step 2: Entity extraction from full document
      (extractedEntities, entityLlmInfo) <- entityExtraction

      // Step 3: Persist skills via KnowledgeIngestor
      (skillsCreated, skillsUpdated, skillNames) <- if (synthesizedSkills.skills.isEmpty) {
        // With no synthesized skills, the counts are zero and the name list is empty, which drops
        // the source-skills note from document summaries.
        Future.successful((0, 0, List.empty))
      } else {
        // All skills are stored concurrently. Each call yields a (created, updated, name) triple,
        // and these are summed and collected: (1,0,"a") and (0,1,"b") give (1, 1, List("a","b")),
        // and empty names are dropped. If any single call fails, the sequence fails, and so does
        // learn.
        Future.sequence(
          synthesizedSkills.skills.map { skill =>
            // The trailing None is the only CandidateSkill field not taken from the LLM output.
            val candidateSkill = CandidateSkill(
              skill.name,
              skill.description,
              skill.category,
              skill.triggerConditions,
              skill.keywords,
              skill.guidance,
              skill.requiredInstruments,
              None
            )
            persistenceService.dedupAndPersistSkill(candidateSkill, context.activityId)
          }
        ).map { results =>
          (results.map(_._1).sum, results.map(_._2).sum, results.map(_._3).filter(_.nonEmpty))
        }
      }

      // Step 4: Persist entities and their documents via KnowledgeIngestor
      entitiesDetected <- if (extractedEntities.entities.isEmpty) {
        // With no entities extracted, the count is zero and no documents are written.
        Future.successful(0)
      } else {
        // Entities are stored concurrently. Each yields 1 on success or 0 after its recover below,
        // so the sum counts only the entities that were stored. One failing entity never fails the
        // batch.
        Future.sequence(
          extractedEntities.entities.map { e =>
            // Each extracted statement gets a fresh random id and is marked as Extracted.
            val stmtSources = e.statements.map { s =>
              KnowledgeStatement(
                UUID.randomUUID().toString,
                s.predicate,
                s.value,
                StatementSource.Extracted,
                None
              )
            }
            (for {
              (_, entityId) <- persistenceService.dedupAndPersistEntity(
                e.name,
                e.entityType,
                e.aliases,
                stmtSources,
                context.activityId
              )
              // The document step has its own recover, so a failed document write still counts the
              // entity as detected.
              _ <- {
                // The same random id names the saved document and the index queue entry.
                val docId = UUID.randomUUID().toString
                val detail = if (skillNames.nonEmpty)
                  s" (source skills: ${skillNames.mkString(", ")})" else ""
                val docTitle = s"Skill text — ${e.name}"
                // The preview uses at most the first three statements, joined as "p1: v1; p2: v2;
                // p3: v3".
                val statementPreview = e.statements.take(3).map(s => s"${s.predicate}: ${s.value}").mkString("; ")
                val docSummary = s"${e.name} (${e.entityType}): $statementPreview$detail"
                // Every entity from one learn call gets a copy of the same sanitized text, capped
                // at 32768 characters. sizeBytes counts UTF-8 bytes, so non-ASCII text reports
                // more bytes than characters.
                val docContent = if (sanitizedText.length > 32768) sanitizedText.take(32768) else sanitizedText
                val doc = EntityDocument(
                  id = docId,
                  entityId = entityId,
                  title = docTitle,
                  summary = docSummary,
                  content = Some(docContent),
                  sizeBytes = docContent.getBytes(java.nio.charset.StandardCharsets.UTF_8).length.toLong,
                  contentType = "text/markdown",
                  instrument = "knowledge",
                  sourceActivityId = context.activityId,
                  sourceActionIndex = -1,
                  createdAt = Instant.now()
                )
                (for {
                  // The embedding is built from the title and summary, not the full content. The
                  // same vector is stored on the document and sent to the indexer.
                  vector <- embeddingService.embed(s"$docTitle. $docSummary", Some(docTitle))
                  docWithVector = doc.copy(embedding = Some(vector), embeddingModel = Some(embeddingService.modelName))
                  // Future.fromTry turns a failed save into a failed future, which skips the
                  // enqueue and reaches the recover below.
                  _ <- Future.fromTry(store.saveEntityDoc(docWithVector))
                  _ <- indexer.enqueue(docId, KnowledgeType.EntityDocument, vector)
                } yield logger.debug("Persisted entity document '{}' for entity {}", docTitle, entityId)).recover {
                  // A document failure is only logged and the step yields Unit, so the entity
                  // still counts as stored.
                  case ex: Throwable =>
                    logger.debug("Failed to persist entity document for '{}': {}", e.name, ex.getMessage)
                    logger.warn("Failed to persist entity document")
                }
              }
            } yield 1).recover {
              // Reached when dedupAndPersistEntity fails. The entity adds 0 to the count, and no
              // document is attempted.
              case ex: Throwable =>
                logger.debug("Failed to persist entity '{}': {}", e.name, ex.getMessage)
                logger.warn("Failed to persist extracted entity")
                0
            }
          }
        ).map(_.sum)
      }
    } yield {
      // The duration counts from after input validation and covers sanitizing, both LLM calls and
      // all persistence.
      val duration = System.currentTimeMillis() - startTime
      // Usage from the two LLM calls is merged. When it is absent, the log prints "none" and the
      // result omits llmUsage.
      val combinedLlmInfo = UsageStats.merge(synthLlmInfo, entityLlmInfo)

      logger.info(
        "knowledge (learn) complete - skills_created={}, skills_updated={}, entities={}, sanitization={}, llmTokens={}, duration={}ms",
        skillsCreated, skillsUpdated, entitiesDetected, sanitizationReport.describe,
        combinedLlmInfo.map(u => s"${u.promptEvalCount}+${u.evalCount}").getOrElse("none"), duration
      )

      val stdout = s"Created $skillsCreated skill(s), updated $skillsUpdated. Detected $entitiesDetected entity(ies)."
      // Any sanitization other than "clean" is reported on stderr next to a non-error result,
      // since no status is set here.
      val stderr = if (sanitizationReport.describe == "clean") "" else sanitizationReport.describe

      InstrumentResult.stdio(
        stdout = stdout,
        stderr = stderr,
        durationMs = duration,
        llmUsage = combinedLlmInfo.map(_.asJson)
      )
    }
  }

  // ── recall ──────────────────────────────────────────────────────────────────

  /**
   * Execute entity recall — retrieve stored entity document content.
   */
  private def executeRecall(arguments: Json)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val startTime = System.currentTimeMillis()
    // A missing or non-integer maxChars falls back to 16384. A zero or negative value makes every
    // truncation below return an empty string.
    val maxChars = arguments.hcursor.get[Int]("maxChars").getOrElse(16384)
    // A blank query counts as no query, so it cannot select the ranked-search branch.
    val queryParam = arguments.hcursor.get[String]("query").toOption.filter(_.trim.nonEmpty)

    // An unknown documentId is not an error. The lookup falls through to the entityName/title
    // search, and only a miss there too leaves this empty.
    val directDocument = arguments.hcursor.get[String]("documentId").toOption.flatMap { docId =>
      store.findEntityDoc(docId)
    }.orElse(findDocumentForQuery(arguments))

    // Stored content is used first, then content read from the data directory. If neither exists,
    // a placeholder with the summary is shown. Truncation counts characters, not bytes.
    def renderDocumentResult(doc: EntityDocument): InstrumentResult = {
      val content = doc.content.orElse(resolveContentFromDataDir(doc))

      val truncated = content match {
        case Some(c) => if (c.length > maxChars) c.take(maxChars) else c
        case None => s"[Full content no longer available]\n\nSummary: ${doc.summary}"
      }

      val duration = System.currentTimeMillis() - startTime
      InstrumentResult.stdio(
        stdout = truncated,
        durationMs = duration
      )
    }

    // The query text in the message is capped at 100 characters.
    def notFoundResult(queryDesc: String): Future[InstrumentResult] = {
      val duration = System.currentTimeMillis() - startTime
      val message = s"No entity documents or entities found matching '${queryDesc.take(100)}'."
      Future.successful(InstrumentResult.stdio(
        stdout = "",
        stderr = message,
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("NOT_FOUND", message, None)),
        durationMs = duration
      ))
    }

    (queryParam, directDocument) match {
      // A directly resolved document wins even when a query was also given.
      case (_, Some(doc)) =>
        // Future.apply runs rendering on the execution context, where resolveContentFromDataDir
        // may read from disk.
        Future.apply(renderDocumentResult(doc))

      // Takes the top five ranked ids and resolves each to a document, silently skipping ids that
      // no longer resolve.
      case (Some(query), None) =>
        val docs =
          if (query.isBlank) Nil
          else store.rankEntityDocs(query, 5).flatMap { case (docId, _) => store.findEntityDoc(docId) }

        // With no ranked documents, the whole query is tried as an exact entity name before
        // NOT_FOUND is reported.
        if (docs.isEmpty) {
          // No matching documents: fall back to the entity's own statements
          store.findEntityByName(query) match {
            case Some(entity) if entity.statements.nonEmpty =>
              val stdout = entity.statements.map(s => s"${s.predicate}: ${s.value}").mkString("\n")
              val duration = System.currentTimeMillis() - startTime
              Future.successful(InstrumentResult.stdio(
                stdout = stdout,
                durationMs = duration
              ))
            case _ =>
              notFoundResult(query)
          }
        } else {
          // Each document is truncated separately, so five documents at maxChars 1000 can return
          // about 5000 characters plus headers. This path does not consult the data directory for
          // missing content.
          val rendered = docs.map { doc =>
            val entityName = store.findEntity(doc.entityId).map(_.name).getOrElse("unknown")
            val truncated = doc.content
              .map(c => if (c.length > maxChars) c.take(maxChars) else c)
              .getOrElse(s"[Content unavailable] Summary: ${doc.summary}")
            s"--- ${doc.title} (entity: $entityName) ---\n$truncated"
          }

          val duration = System.currentTimeMillis() - startTime
          Future.successful(InstrumentResult.stdio(
            stdout = rendered.mkString("\n\n"),
            durationMs = duration
          ))
        }

      // Reached only when there is no query and no document from documentId or entityName/title.
      // Statements of an entity named by entityName are the last source tried.
      case (None, None) =>
        val duration = System.currentTimeMillis() - startTime
        val entityName = arguments.hcursor.get[String]("entityName").toOption
        entityName.flatMap(n => store.findEntityByName(n)) match {
          case Some(entity) if entity.statements.nonEmpty =>
            Future.successful(InstrumentResult.stdio(
              stdout = entity.statements.map(s => s"${s.predicate}: ${s.value}").mkString("\n"),
              durationMs = duration
            ))
          case _ =>
            // Up to five name-matched documents are fetched only to count them for the message. No
            // content is returned.
            val documents = entityName.map(n => store.searchEntityDocs(n, 5)).getOrElse(Nil)
            val message =
              if (documents.nonEmpty)
                s"No exact match found. Entity '${entityName.getOrElse("?")}' has ${documents.size} document(s). Use a documentId from suggestions."
              else
                s"No data found for entity '${entityName.getOrElse("?")}'."
            Future.successful(InstrumentResult.stdio(
              stdout = "",
              stderr = message,
              status = InstrumentResultStatus.Error,
              error = Some(InstrumentError("NOT_FOUND", message, None)),
              durationMs = duration
            ))
        }
    }
  }

  /**
   * A title alone is ignored: without entityName this returns None. With a name only, the first of
   * the name-search results is used.
   */
  private def findDocumentForQuery(arguments: Json): Option[EntityDocument] = {
    val entityName = arguments.hcursor.get[String]("entityName").toOption
    val title = arguments.hcursor.get[String]("title").toOption
    (entityName, title) match {
      case (Some(name), Some(t)) => store.entityDocs.findByEntityNameAndTitle(name, t)
      case (Some(name), None) => store.searchEntityDocs(name, 1).headOption
      case _ => None
    }
  }

  /**
   * Attempt to resolve full document content from data-dir attachments
   * when no content is stored with the document.
   */
  private def resolveContentFromDataDir(doc: EntityDocument): Option[String] =
    // Each step is optional, so any of these yields None: no data directory, a document without a
    // conversation id, a conversation directory that isn't found, or an action file that can't be
    // read. Documents written by learn always carry content and never reach this path from
    // renderDocumentResult.
    for {
      dd <- dataDir
      conversationId <- doc.sourceConversationId
      convDir <- ConversationDirectories.findConversationDir(dd, conversationId)
      content <- ArtifactPaths.readActionJson(convDir, doc.sourceActivityId, doc.sourceActionIndex)
    } yield content
}
