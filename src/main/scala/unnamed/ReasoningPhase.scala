/*
 * Runs the reasoning stage of one activity as a chain of provider calls, each of which either
 * finishes the activity or feeds the next call. reasonActivity turns the activity's image
 * attachments, secrets, data-directory record and conversation folders into a starting
 * ReasoningContext, then hands off to runReasoningLoop. Each round streams response and thinking
 * chunks to activityRef and adds token usage to both the shared UsageStatsHolder and a per-round
 * total. It then branches on the parsed reflection: serve a final response, run a plan's actions
 * and recurse, ask for a continuation after a cut-off, or re-prompt. Recursion ends on a final
 * response, a stop request, the loop limit or a failure that cannot be retried.
 */
package unnamed

import io.circe.Json
import io.circe.syntax.*
import unnamed.ConversationDirectories.conversationPath
import unnamed.AgentProfile.userAgent
import unnamed.ArtifactPaths.createRecord
import unnamed.ChatEvent.{Response as ResponseEvent, Thinking as ThinkingEvent, Usage as UsageEvent}
import unnamed.FileAttachment.isImageType
import unnamed.SecretResolver.listSecretInfos
import unnamed.ContentPart.{ImageFilePart, ImagePart}
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.RiskLevel
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import unnamed.ActivityMessages.ExecutionConfig

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

object ReasoningPhase extends com.typesafe.scalalogging.LazyLogging:

  import ReasoningTypes.*

  /**
   * Denominator for the streamed progress value: 500 response chars give 0.5, and anything from
   * 990 chars on is capped at 0.99.
   */
  private val ExpectedResponseLength        = 1000.0f
  /**
   * A thinking-progress debug line is written once the thinking text has grown by this many chars
   * since the last such line, or once the interval below has passed.
   */
  private val ThinkingProgressLogChars      = 2000
  private val ThinkingProgressLogIntervalMs = 10000L
  /**
   * Continuation rounds allowed after a cut-off, counted by state.continuationRounds, before the
   * partial text is served as it stands or the truncation failure is passed on.
   */
  private val MaxContinuationRounds         = 2
  /**
   * Passed as streamMaxTokensMultiplier in continuation contexts so the provider can allow a
   * longer completion; a normal plan round resets it to None.
   */
  private val ContinuationCapMultiplier     = 2

  /** Adds a round's usage to the running total. Free of side effects, as the holder may call it
    * more than once per update. */
  def mergeUsage(usage: UsageStats, existing: UsageStats): UsageStats =
    existing.plus(usage)

  /** Appends a completed loop to those recorded so far; free of side effects like mergeUsage. */
  def appendCompletedLoop(loop: ReasoningLoop, existing: List[ReasoningLoop]): List[ReasoningLoop] =
    existing :+ loop

  /**
   * Builds the per-activity context once and starts the loop; mutable progress lives in the two
   * holders and in LoopState, not in this method.
   */
  def reasonActivity(
    activity:            Activity,
    activityRef:         ActorRef[ActivityNotification],
    provider:            CognitionProvider,
    config:              ExecutionConfig,
    agentId:             String,
    conversationHistory: List[ConversationMessage],
    signals:             SignalManager,
    userName:            Option[String],
    userInstructions:    Option[String],
    autoExecute:         Boolean,
    secretsScope:        Option[String],
    knowledgeClient:     Option[KnowledgeSearchClient],
    nlpService:          Option[ModelLoader],
    roles:               Set[Role],
    agentName:           Option[String],
    agentLanguage:       Option[String],
    conversationSource:  Option[String],
    personaPreamble:     Option[String],
    providerPreference:  Option[ProviderPreference],
    riskLevel:           Option[RiskLevel],
    priority:            Int,
    conversationTitle:   String,
    usage:               UsageStatsHolder,
    loops:               ExecutedLoopsHolder
  )(implicit
    context: ExecutionContext,
    system:  ActorSystem[?]
  ): Future[ReasoningResult] =
    ActivityContext.withActivityId(activity.id):
      logger.debug("ReasoningPhase started")

    // Keeps only image attachments and prefers a file on disk over inline data; base64 content
    // becomes a data URL, and an attachment with neither a path nor data is dropped.
    val attachments =
      activity.input.attachments
        .filter(a => isImageType(a.mediaType))
        .flatMap: a =>
          a.sourcePath.map(p => ImageFilePart(p, a.mediaType))
            .orElse(a.base64Data.map(d => ImagePart(s"data:${a.mediaType};base64,$d")))

    val secrets = listSecretInfos(config.dataDir, secretsScope)

    // Present only when a data directory is configured; it also backs placeholder substitution in
    // the final response.
    val dataDirRecord: Option[ActivityArtifacts] =
      config.dataDir.map: dir =>
        val path = conversationPath(dir, conversationTitle, activity.conversationId)
        createRecord(path, activity.id, config.externalBaseUrl)

    // Without a data directory every action-result lookup yields None, so the context can always
    // call the resolver.
    val resultLookup: Int => Option[String] =
      dataDirRecord match
        case Some(store) => i => store.findResultFile(i)
        case None        => _ => None

    val conversationDir = config.dataDir.map(conversationPath(_, conversationTitle, activity.conversationId))

    // Creating the directories here makes sure the action and attachment folders exist before any loop runs
    val activityDir =
      // createDirectories does nothing if a folder already exists, so running this again for the
      // same conversation does not fail.
      conversationDir.map: p =>
        Files.createDirectories(p.resolve("actions"))
        Files.createDirectories(p.resolve("attachments"))
        p.toAbsolutePath.toString

    // Absent unless an external base URL is configured; an example shape is
    // "<base>/api/v1/activities/<id>/files".
    val filesUrl        = config.externalBaseUrl.map(b => s"$b/api/v1/activities/${activity.id}/files")
    val userAgentHeader = config.dataDir.map(userAgent)

    // The keyword catalog is a function of the agent language; the resulting text goes into the
    // context as is.
    val keywordText = config.keywordCatalog.map(f => f.apply(agentLanguage))

    val base = ReasoningContext(
      activity             = activity,
      availableInstruments = config.availableInstruments(),
      conversationHistory  = conversationHistory,
      userName             = userName,
      userInstructions     = userInstructions,
      agentName            = agentName,
      agentLanguage        = agentLanguage,
      imageContentParts    = attachments,
      userSecrets          = secrets,
      resultResolver       = resultLookup,
      conversationSource   = conversationSource,
      activityDirPath      = activityDir,
      activityFilesUrl     = filesUrl,
      keywordCatalog       = keywordText,
      personaPreamble      = personaPreamble,
      providerPreference   = providerPreference
    )

    val loopState = LoopState(context = base)

    // The conversation folder is passed on as an absolute path string, for use in the execution
    // environment of plan rounds.
    runReasoningLoop(
      loopState, agentId, activityRef, provider, config, signals,
      dataDirRecord, autoExecute, secretsScope, knowledgeClient, nlpService, roles, priority, userAgentHeader,
      conversationTitle, conversationDir.map(_.toAbsolutePath.toString), riskLevel, usage, loops
    )

  /**
   * Runs one provider call and recurses with an updated LoopState until a ReasoningResult or a
   * failure comes back. Every recursive call passes the same holders, so usage and loops built up
   * by earlier rounds survive retries and continuations.
   */
  private def runReasoningLoop(
    state:               LoopState,
    agentId:             String,
    activityRef:         ActorRef[ActivityNotification],
    provider:            CognitionProvider,
    config:              ExecutionConfig,
    signals:             SignalManager,
    resultStore:         Option[ActivityArtifacts],
    autoExecute:         Boolean,
    secretsScope:        Option[String],
    knowledgeClient:     Option[KnowledgeSearchClient],
    nlpService:          Option[ModelLoader],
    roles:               Set[Role],
    priority:            Int,
    userAgentHeader:     Option[String],
    conversationTitle:   String,
    conversationDirPath: Option[String],
    riskLevel:           Option[RiskLevel],
    usage:               UsageStatsHolder,
    loops:               ExecutedLoopsHolder
  )(implicit
    context: ExecutionContext,
    system:  ActorSystem[?]
  ): Future[ReasoningResult] =
    val id             = state.context.activity.id
    val conversationId = state.context.activity.conversationId
    val loopCount      = state.loopCount

    // Checked before any provider call, so a stop asked for between rounds never starts another
    // stream.
    if signals.isStopRequested(id) then
      return Future.failed(new ActivityStoppedException(id))

    // A count equal to the limit still runs; only going past it fails. With a limit of 5, counts 0
    // to 5 run and count 6 fails.
    if loopCount > config.maxReflectionLoops() then
      ActivityContext.withActivityId(id):
        logger.warn(s"Max reasoning loops reached (${loopCount}), failing the activity instead of fabricating a response")
      return Future.failed(new ReasoningLoopLimitException(loopCount))

    // Cues taken here are added to the context for this round and reported once through
    // CueConsumedNotification, tagged with the "reasoning" phase and the loop number.
    val cues = signals.drainPendingCues(id)

    val ctx0 =
      if cues.nonEmpty then
        ActivityContext.withActivityId(id):
          logger.debug(s"Injecting ${cues.size} cues into reasoning context (loop $loopCount)")
        activityRef ! CueConsumedNotification(id, conversationId, cues, "reasoning", loopCount)
        state.context.copy(pendingCues = state.context.pendingCues ++ cues)
      else
        state.context

    ActivityContext.withActivityId(id):
      logger.debug(s"Reasoning loop $loopCount - executedActions=${state.allExecutedActions.size}")

    // The source carries the streamed events, and the future resolves to the parsed
    // ReflectionResult that is read after the stream finishes.
    val (source, future) = provider.reasonStreaming(
      ctx0, state.allExecutedActions, roles,
      Some(priority)
    )

    // Fresh buffers each round; thinkingBuffer also goes into the loop record and the recap, so
    // only this round's thinking is kept.
    val textBuffer     = new mutable.StringBuilder
    val thinkingBuffer = new mutable.StringBuilder
    // Sum of only this round's usage events. It is read after the stream ends and becomes part of
    // the LoopState total through addUsage.
    val lastUsage      = new AtomicReference[UsageStats](UsageStats.empty)

    // Logging flags, changed only inside the stream callback below.
    var thinkingStarted        = false
    var finishedThinkingLogged = false
    var lastThinkingLogLength  = 0
    var lastThinkingLogTime    = 0L

    // The stop check runs before each element, so a stop request ends the stream quietly and is
    // turned into a failure by the Success branch further down.
    val accumulated = source.takeWhile(_ => !signals.isStopRequested(id)).runForeach {
      case ResponseEvent(t) if t.nonEmpty =>
        textBuffer.append(t): Unit
        // The "finished thinking" line is written once, at the first response chunk after any
        // thinking text.
        if !finishedThinkingLogged && thinkingBuffer.nonEmpty then
          finishedThinkingLogged = true
          ActivityContext.withActivityId(id):
            logger.debug(s"Reasoning loop $loopCount - model finished thinking (${thinkingBuffer.length} chars), streaming response")
        val progress = Math.min(0.99f, textBuffer.length / ExpectedResponseLength)
        activityRef ! ChunkNotification(id, conversationId, t, progress, s"loop-$loopCount")
      // Thinking chunks are forwarded with progress 0 and a separate "thinking-N" channel, so they
      // do not move the response progress.
      case ThinkingEvent(t) if t.nonEmpty =>
        thinkingBuffer.append(t): Unit
        val total  = thinkingBuffer.length
        val now    = System.currentTimeMillis()
        // The first thinking chunk only sets the timer. lastThinkingLogLength stays 0, so the next
        // progress line comes at 2000 total chars or 10 seconds, whichever is first.
        if !thinkingStarted then
          thinkingStarted = true
          lastThinkingLogTime = now
          ActivityContext.withActivityId(id):
            logger.debug(s"Reasoning loop $loopCount - thinking stream started ($total chars so far)")
        else if total - lastThinkingLogLength >= ThinkingProgressLogChars ||
                now - lastThinkingLogTime >= ThinkingProgressLogIntervalMs then
          lastThinkingLogLength = total
          lastThinkingLogTime = now
          ActivityContext.withActivityId(id):
            logger.debug(s"Reasoning loop $loopCount - model thinking progress: $total chars so far")
        activityRef ! ChunkNotification(id, conversationId, t, 0f, s"thinking-$loopCount")
      case UsageEvent(u) =>
        // Usage goes both to this round's total and to the shared holder, so the holder stays
        // current even if the round later fails.
        lastUsage.updateAndGet((l: UsageStats) => l.plus(u)): Unit
        usage.accumulate(u)
      case _ =>
        ()
    }

    // Left is a result already produced by a recursive retry; Right is a reflection still to be
    // handled below.
    accumulated.transformWith[Either[ReasoningResult, ReflectionResult]] {
        case Failure(ex: StreamTruncatedException)
            // A cut before any chunk arrived is re-run once with the same loop count and the
            // context that has the drained cues. Every later state is copied from this one, so
            // truncationReattempts is never reset here and at most one such re-run happens per
            // activity.
            if ex.deliveredChunks == 0L && state.truncationReattempts == 0 =>
          recordLostCall(lastUsage, id, loopCount, usage)
          ActivityContext.withActivityId(id):
            logger.warn(s"Reasoning loop $loopCount stream truncated with zero delivered chunks (activity $id) - re-attempting once on the same provider")
          val retryState = state.addUsage(lastUsage.get()).copy(context = ctx0, truncationReattempts = state.truncationReattempts + 1)
          runReasoningLoop(
            retryState, agentId, activityRef, provider, config, signals,
            resultStore, autoExecute, secretsScope, knowledgeClient, nlpService, roles, priority, userAgentHeader,
            conversationTitle, conversationDirPath, riskLevel, usage, loops
          ).map(Left(_))
        case Failure(ex: StreamTruncatedException)
            if ex.deliveredChunks > 0L && textBuffer.nonEmpty &&
               state.continuationRounds < MaxContinuationRounds =>
          // Joins the text delivered in this round with any prefix from earlier rounds. For
          // example, a stored "Hello wor" and a new "Hello world" merge to "Hello world".
          val prefix = continuationMerge(state.continuationPrefix.getOrElse(""), textBuffer.toString)
          ActivityContext.withActivityId(id):
            logger.warn(s"Reasoning loop $loopCount stream truncated after ${ex.deliveredChunks} chunks with ${prefix.length} response chars delivered (activity $id) - issuing continuation round ${state.continuationRounds + 1} of ${MaxContinuationRounds} from the delivered prefix")
          // The merged prefix is sent back as the model's own assistant message, and a cue asks it
          // to emit the whole answer again.
          val contCtx = ctx0.copy(
            pendingCues               = ctx0.pendingCues :+ continuationPrompt("the stream ended early (connection cut before completion)"),
            continuationHistory       = List(ConversationMessage("assistant", prefix)),
            streamMaxTokensMultiplier = Some(ContinuationCapMultiplier)
          )
          val contState = state.addUsage(lastUsage.get()).copy(
            context            = contCtx,
            loopCount          = loopCount + 1,
            continuationRounds = state.continuationRounds + 1,
            continuationPrefix = Some(prefix)
          )
          runReasoningLoop(
            contState, agentId, activityRef, provider, config, signals,
            resultStore, autoExecute, secretsScope, knowledgeClient, nlpService, roles, priority, userAgentHeader,
            conversationTitle, conversationDirPath, riskLevel, usage, loops
          ).map(Left(_))
        // Any other cut, such as a repeated zero-chunk cut or one with no rounds left, is recorded
        // as a lost call if no usage arrived, and then fails the activity.
        case Failure(ex: StreamTruncatedException) =>
          recordLostCall(lastUsage, id, loopCount, usage)
          Future.failed(ex)
        case Failure(ex) =>
          Future.failed(ex)
        // A stream that ended because of a stop request is reported as stopped, not parsed.
        case Success(_) if signals.isStopRequested(id) =>
          Future.failed(new ActivityStoppedException(id))
        case Success(_) =>
          future.map(Right(_))
      }
      .flatMap {
        case Left(result) => Future.successful(result)
        case Right(reflection) =>
          // From here on the state includes this round's usage and the cue-injected context.
          val st = state.addUsage(lastUsage.get()).copy(context = ctx0)

          reflection match
            // A truncated final response with non-blank partial text and rounds left is continued.
            // Blank text, or no rounds left, falls through to the next case, which serves what
            // there is.
            case ReflectionResult(_, Some(partial), _, true, finishReason)
                if partial.trim.nonEmpty && state.continuationRounds < MaxContinuationRounds =>
              // The seed joins the earlier prefix with the new partial text, so each round carries
              // the whole text built up so far.
              val seed = state.continuationPrefix.map(continuationMerge(_, partial))
                .getOrElse(partial)
              ActivityContext.withActivityId(id):
                logger.warn(s"Reasoning (loop $loopCount) final response truncated (finishReason=${finishReason.getOrElse("unknown")}, partialLength=${partial.length}) - issuing continuation round ${state.continuationRounds + 1} of ${MaxContinuationRounds}")
                logger.warn("Responses are hitting the stream completion-token cap - consider raising the provider's streamMaxTokens configuration")
                logger.debug(s"Continuation round ${state.continuationRounds + 1} of ${MaxContinuationRounds} issued (seedLength=${seed.length})")
              val cue = continuationPrompt(finishReasonText(finishReason))
              val contCtx = ctx0.copy(
                pendingCues               = ctx0.pendingCues :+ cue,
                continuationHistory       = List(ConversationMessage("assistant", seed)),
                streamMaxTokensMultiplier = Some(ContinuationCapMultiplier)
              )
              val contState = st.copy(
                context            = contCtx,
                loopCount          = loopCount + 1,
                continuationRounds = state.continuationRounds + 1,
                continuationPrefix = Some(seed)
              )
              runReasoningLoop(
                contState, agentId, activityRef, provider, config, signals,
                resultStore, autoExecute, secretsScope, knowledgeClient, nlpService, roles, priority, userAgentHeader,
                conversationTitle, conversationDirPath, riskLevel, usage, loops
              )

            // Also reached for truncated text once continuation rounds run out; the truncated flag
            // and finish reason are passed on in the result.
            case ReflectionResult(_, Some(finalText), _, truncated, finishReason) =>
              if truncated && state.continuationPrefix.isDefined then
                ActivityContext.withActivityId(id):
                  logger.warn(s"Reasoning (loop $loopCount) still truncated after ${state.continuationRounds} continuation round(s) - serving the accumulated partial as the final response")
              // Without a prefix the text is served unchanged; otherwise the overlap is logged and
              // continuationMerge picks the result.
              val merged = state.continuationPrefix.fold(finalText): prefix =>
                val overlap = overlapLength(prefix, finalText)
                ActivityContext.withActivityId(id):
                  logger.debug(s"Continuation merge at serve - prefixLength=${prefix.length}, continuationLength=${finalText.length}, overlap=${if overlap > 0 then overlap.toString else "none"}")
                continuationMerge(prefix, finalText)
              val text =
                resultStore match
                  // Placeholders starting with "{{action_" are replaced by the sanitized contents
                  // of stored result files, inserted as JSON strings. This happens only when a
                  // result store exists.
                  case Some(store) if merged.contains("{{action_") =>
                    val substituted = ActionExecutor.substituteReferences(
                      merged,
                      i => store.findResultFile(i).map(r => Json.fromString(PromptSanitizer.sanitize(r)._1))
                    )
                    ActivityContext.withActivityId(id):
                      logger.debug("Substituted action result placeholders in finalResponse")
                    substituted
                  case _ => merged
              ActivityContext.withActivityId(id):
                logger.debug(s"Reasoning complete (loop $loopCount) - finalResponse, length=${text.length}")
              val streamUsage = lastUsage.get()
              val loopUsage =
                // A round with no tokens and no lost calls records no usage rather than a zero
                // entry.
                if streamUsage.promptEvalCount > 0 || streamUsage.evalCount > 0 || streamUsage.hasLostCalls then
                  Some(streamUsage)
                else None
              val loop = ReasoningLoop(
                loopCount, text, List.empty, List.empty, loopUsage,
                Option.when(thinkingBuffer.nonEmpty)(thinkingBuffer.toString)
              )
              loops.addLoop(loop)
              // The served result lists earlier loops plus this final one, and its usage total
              // comes from LoopState, not from the shared holder.
              val completedLoops = st.completedLoops :+ loop
              val finalCtx       = ctx0.copy(reflectionsHistory = ctx0.reflectionsHistory :+ text)
              val totalUsage     = st.usageStats
              val usageStats =
                if totalUsage.promptEvalCount > 0 || totalUsage.evalCount > 0 ||
                   totalUsage.actionCount > 0 || totalUsage.hasLostCalls then
                  Some(totalUsage)
                else None
              Future.successful(
                ReasoningResult(text, completedLoops, usageStats, finalCtx, truncated, finishReason))

            // A plan recovered from a truncated stream is never run. The round is repeated with a
            // cue saying the plan was discarded, and the loop count goes up.
            case ReflectionResult(Some(plan), None, _, true, finishReason) =>
              ActivityContext.withActivityId(id):
                logger.warn(s"Reasoning (loop $loopCount) suppressed plan execution - plan recovered from truncated stream (actions=${plan.actions.size}, finishReason=${finishReason.getOrElse("unknown")})")
              val cue =
                s"The previous output was cut before completion: ${finishReasonText(finishReason)}. " +
                "The nextPlan recovered from that cut was discarded and NOT executed. " +
                "Emit a COMPLETE nextPlan with every action fully specified, or a finalResponse instead."
              val retryState = st.copy(
                context   = ctx0.copy(pendingCues = ctx0.pendingCues :+ cue),
                loopCount = loopCount + 1
              )
              runReasoningLoop(
                retryState, agentId, activityRef, provider, config, signals,
                resultStore, autoExecute, secretsScope, knowledgeClient, nlpService, roles, priority, userAgentHeader,
                conversationTitle, conversationDirPath, riskLevel, usage, loops
              )

            // A complete plan with at least one action is run. A plan with no actions reaches the
            // catch-all rethink case.
            case ReflectionResult(Some(plan), None, _, false, _) if plan.actions.nonEmpty =>
              ActivityContext.withActivityId(id):
                logger.debug(s"Reasoning (loop $loopCount) produced plan - actions=${plan.actions.size}, confidence=${plan.confidence}")
                plan.actions.zipWithIndex.foreach:
                  case (action, index) =>
                    logger.debug(s"Planned action $index: ${action.instrument} (risk=${action.riskLevel.getOrElse("")})")
              val plannedItems = plan.actions.map(action =>
                PlannedActionInfo(action.instrument, action.rationale, action.riskLevel, Some(loopCount)))
              val responseDraft = if plan.responseDraft.nonEmpty then Some(plan.responseDraft) else None
              // The phase label is "initial" only for loop 0; any later loop, including one after
              // a retry, is labelled "continuation".
              activityRef ! PlanNotification(
                id, conversationId, plannedItems, plan.confidence, responseDraft,
                if loopCount == 0 then "initial" else "continuation"
              )
              val request = ExecutionModels.ExecutionEnv(
                agentId, activityRef, config, signals, resultStore, autoExecute, loopCount, secretsScope,
                config.dataDir, config.externalBaseUrl, userAgentHeader, conversationDirPath,
                config.accountInfoRef, ctx0.agentLanguage, riskLevel
              )
              // The activity-wide action offset is passed in, and the offset the execution returns
              // is stored for the next round.
              ActionExecutor.executeActions(ctx0, plan, request, state.activityActionOffset).flatMap: outcome =>
                // Failed actions are recorded next to executed ones, so the loop record and later
                // rounds see both.
                val actions = outcome.executed ++ outcome.failed.toList
                usage.accumulate(outcome.executionUsage)
                val actionRecords = actions.map: r =>
                  val attachmentSummary = r.digest.map(_.attachmentSummary).filter(_.nonEmpty)
                  ExecutedActionInfo(
                    r.planned.instrument,
                    if r.success then "success" else "error",
                    r.success,
                    r.digest.map(_.filePath),
                    r.digest.map(_.stdoutPreview),
                    r.digest.map(_.stderrPreview),
                    r.digest.map(_.sizeBytes),
                    r.error,
                    r.planned.rationale,
                    r.loopNumber,
                    if r.planned.parameters.nonEmpty then Some(r.planned.parameters.asJson) else None,
                    Some(r.durationMs),
                    attachmentSummary
                  )
                // This loop's record counts both this round's model usage and the cost of running
                // its actions.
                val combinedUsage = lastUsage.get().plus(outcome.executionUsage)
                val loopUsage =
                  if combinedUsage.promptEvalCount > 0 || combinedUsage.evalCount > 0 ||
                     combinedUsage.actionCount > 0 || combinedUsage.hasLostCalls then
                    Some(combinedUsage)
                  else None
                val loop = ReasoningLoop(
                  loopCount, plan.responseDraft, plannedItems, actionRecords, loopUsage,
                  Option.when(thinkingBuffer.nonEmpty)(thinkingBuffer.toString)
                )
                loops.addLoop(loop)
                if outcome.discarded.nonEmpty then
                  ActivityContext.withActivityId(id):
                    logger.debug(s"Loop $loopCount recap carries ${outcome.discarded.size} discarded action(s)")
                // Uses the response draft if there is one. Otherwise each action's rationale is
                // cut to 200 chars and joined as "instrument: rationale" entries separated by ";
                // ".
                val recapSummary =
                  if plan.responseDraft.trim.nonEmpty then plan.responseDraft.trim
                  else plan.actions.flatMap(a => a.rationale.map(r => s"${a.instrument}: ${r.trim.take(200)}")).mkString("; ")
                val recap = LoopRecap(
                  loopCount, recapSummary,
                  Option.when(thinkingBuffer.nonEmpty)(thinkingBuffer.toString),
                  outcome.discarded
                )
                // Only stdout previews of successful actions feed incremental enrichment, and only
                // when a knowledge client exists; otherwise the current enrichment is kept.
                val previews      = actions.filter(_.success).flatMap(_.digest.map(_.stdoutPreview))
                val enrichment    = ctx0.activity.enrichment.getOrElse(Enrichment.empty)
                val enriched =
                  knowledgeClient match
                    case Some(client) if previews.nonEmpty =>
                      EnrichmentPhase.enrichIncremental(enrichment, previews, client, nlpService)
                    case _ =>
                      Future.successful(enrichment)
                enriched.flatMap: updated =>
                  // Cues, continuation history and the token-cap multiplier are cleared, so a
                  // fresh plan round starts without continuation state.
                  val nextCtx = ctx0.copy(
                    activity           = ctx0.activity.copy(enrichment = Some(updated)),
                    reflectionsHistory = ctx0.reflectionsHistory :+ plan.responseDraft,
                    pendingCues        = List.empty,
                    loopRecaps         = ctx0.loopRecaps :+ recap,
                    imageContentParts  = ctx0.imageContentParts,
                    continuationHistory       = List.empty,
                    streamMaxTokensMultiplier = None
                  )
                  // The continuation prefix is dropped because any text built up before this plan
                  // no longer belongs to the next answer.
                  val nextState = st.addUsage(outcome.executionUsage).copy(
                    context              = nextCtx,
                    allExecutedActions   = state.allExecutedActions ++ actions,
                    completedLoops       = state.completedLoops :+ loop,
                    loopCount            = loopCount + 1,
                    activityActionOffset = outcome.activityActionOffset,
                    continuationPrefix   = None
                  )
                  runReasoningLoop(
                    nextState, agentId, activityRef, provider, config, signals,
                    resultStore, autoExecute, secretsScope, knowledgeClient, nlpService, roles, priority, userAgentHeader,
                    conversationTitle, conversationDirPath, riskLevel, usage, loops
                  )

            // Catches everything not handled above, such as a plan with no actions or a reflection
            // with neither a plan nor a final response. It re-prompts with a cue and a higher loop
            // count, so repeated indecision ends at the loop limit.
            case _ =>
              ActivityContext.withActivityId(id):
                logger.warn(s"Reasoning (loop $loopCount) returned no clear decision, forcing rethink")
              val cue = "Previous reasoning was indecisive. You MUST decide: either provide a finalResponse, or create a nextPlan with actions."
              val retryState = st.copy(
                context   = ctx0.copy(pendingCues = ctx0.pendingCues :+ cue),
                loopCount = loopCount + 1
              )
              runReasoningLoop(
                retryState, agentId, activityRef, provider, config, signals,
                resultStore, autoExecute, secretsScope, knowledgeClient, nlpService, roles, priority, userAgentHeader,
                conversationTitle, conversationDirPath, riskLevel, usage, loops
              )
      }
  end runReasoningLoop

  /**
   * Adds a single lost-call marker to the shared holder only if the round saw no prompt tokens, no
   * eval tokens and no counted calls; otherwise the usage already recorded stands.
   */
  private def recordLostCall(
    lastUsage: AtomicReference[UsageStats],
    id:        String,
    loopCount: Int,
    usage:     UsageStatsHolder
  ): Unit =
    val u = lastUsage.get()
    if u.promptEvalCount == 0L && u.evalCount == 0L && u.llmCallCount == 0 then
      ActivityContext.withActivityId(id):
        logger.debug(s"Reasoning loop $loopCount stream truncated before any usage arrived — recording a lost-call marker")
      usage.accumulate(UsageStats.withLostLlmCallCount(1))

  /**
   * Turns the provider's finish reason into the phrase used in cues. A missing reason is taken to
   * mean the JSON output did not complete.
   */
  private def finishReasonText(reason: Option[String]): String =
    reason match
      case Some("length")         => "the model reached its completion token limit"
      case Some("content_filter") => "a content filter blocked the output"
      case Some(other)            => s"the stream ended early (finish reason: $other)"
      case None                   => "the JSON document did not complete"

  /**
   * Tells the model to re-emit the whole answer, because continuationMerge keeps only the new text
   * whenever it overlaps the end of the prefix.
   */
  private def continuationPrompt(reason: String): String =
    s"The previous output was cut before completion: $reason. " +
    "Your partial output is attached as your own last assistant message. " +
    "Continue from exactly where you stopped and emit a COMPLETE document: a finalResponse that completes the partial answer " +
    "(guided JSON cannot resume mid-string, so re-emit the full answer text including the part you already wrote), " +
    "or a complete nextPlan instead."

  // Length of the longest suffix of prefix that is also a prefix of continuation
  private def overlapLength(prefix: String, continuation: String): Int =
    // Tries the longest possible overlap first and stops at the first match. For "Hello wor" and
    // "world!" it tests 6, 5 and 4 chars, finds "wor" at 3 and returns 3; with no match it returns
    // 0.
    var k = math.min(prefix.length, continuation.length)
    var found = 0
    while k > 0 && found == 0 do
      if prefix.regionMatches(prefix.length - k, continuation, 0, k) then found = k
      k -= 1
    found

  private def continuationMerge(prefix: String, continuation: String): String =
    // An empty side returns the other side. Any overlap returns only the continuation, on the
    // assumption that it repeats the prefix in full. No overlap joins the two, so "abc" and "def"
    // give "abcdef".
    if prefix.isEmpty then continuation
    else if continuation.isEmpty then prefix
    else if overlapLength(prefix, continuation) > 0 then continuation
    else prefix + continuation
end ReasoningPhase
