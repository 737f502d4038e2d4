package unnamed

import hefty.core.instrument.{ ActionOutputEnvelope, InstrumentError, InstrumentResult, InstrumentResultStatus, InvocationContext, RiskLevel }
import io.circe.Json

import java.nio.file.{ Files, Paths }
import java.time.Instant
import java.util.concurrent.{ Executors, ScheduledExecutorService, TimeUnit, TimeoutException }
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.{ Failure, Success }
import scala.util.matching.Regex

import UsageStats.given

private[unnamed] object ActionExecutor extends com.typesafe.scalalogging.LazyLogging:

  export ExecutionModels.{ ExecutionEnv, ExecutionResult }

  /** Maximum characters of an instrument error's details quoted in the action error message. */
  private val MaxErrorDetailChars: Int = 500

  /** How long the operator has to answer a security-gate confirmation before it is denied. */
  private val SecurityGateConfirmationTimeoutMs: Long = 300000L

  private def sendActionUpdate(
      env: ExecutionEnv,
      activityId: String,
      conversationId: String,
      index: Int,
      globalIndex: Int,
      instrumentName: String,
      status: String,
      result: Option[String] = None,
      error: Option[String] = None,
      durationMs: Long = 0L,
      rationale: Option[String] = None,
      parameters: Option[Json] = None): Unit =
    // Fire-and-forget
    env.notifyRef ! ActionExecutionNotification(
      activityId, conversationId,
      index, globalIndex,
      instrumentName, status,
      result, error,
      durationMs, rationale,
      Some(env.loopNumber),
      parameters
    )

  /** Construct a failed ActionResult carrying the given error message. */
  private def buildActionResult(
      action: PlannedAction,
      error: String,
      durationMs: Long,
      loopNumber: Int,
      usage: Option[UsageStats],
      digest: Option[ActionDigest]
  ): ExecutedAction =
    ExecutedAction(action, false, digest, Some(error), durationMs, Some(loopNumber), usage)

  /** Execute all planned actions via the instrumentation pipeline.
    *
    * Returns an ExecutionResult carrying the action results, the failing result (if any),
    * the actions that were not executed, the next global action offset and the
    * aggregated LLM usage of all actions.
    *
    * @param globalActionOffset Number of actions already executed in this activity, so
    *                           that index values in signals continue across loops.
    */
  def executeActions(
      ctx: ReasoningContext,
      plan: ActionPlan,
      env: ExecutionEnv,
      globalActionOffset: Int
  )(using ExecutionContext): Future[ExecutionResult] =
    val activityId = ctx.activity.id
    // Check for stop requests before starting actions
    if env.signalManager.isStopRequested(activityId) then
      // Checked before the empty-plan case, so a stop request fails even an empty batch.
      return Future.failed(ActivityStoppedException(activityId))
    if plan.actions.isEmpty then
      Future.successful(
        ExecutionResult(
          List.empty,
          None,
          List.empty,
          globalActionOffset
        )
      )
    else
      ActivityContext.withActivityId(activityId) {
        logger.debug(s"Executing ${plan.actions.size} actions (globalOffset=$globalActionOffset)")
      }
      // A planned instrument whose risk level exceeds the persona's allowed security
      // level (or whose risk level is unknown) needs confirmation before the batch runs.
      val securityDeniedF: Future[Option[ExecutionResult]] =
        // Without a persona ceiling the gate is skipped entirely.
        env.personaAllowedRiskLevel match
          case None => Future.successful(None)
          case Some(ceiling) =>
            val ceilingRank = RiskLevel.rank(ceiling)
            // Instruments not found in availableInstruments are not offenders here; they pass the
            // gate and fail later in the existence check. An instrument with no risk level, or one
            // that parseStrict rejects, is an offender.
            val offenders: List[String] = plan.actions.map(_.instrument).distinct.flatMap { name =>
              env.executionConfig.availableInstruments().find(_.name == name).flatMap { info =>
                info.riskLevel.flatMap(RiskLevel.parseStrict) match
                  // An instrument passes only when its level ranks at or below the ceiling; an
                  // equal rank passes.
                  case Some(level) if RiskLevel.rank(level) <= ceilingRank => None
                  case _ => Some(name)
              }
            }
            if offenders.isEmpty then
              ActivityContext.withActivityId(activityId) {
                logger.debug(s"Security gate passed - ceiling=$ceiling, no planned instrument exceeds it")
              }
              Future.successful(None)
            else if env.autonomous then
              // Fail closed: with no operator to confirm, deny the batch and hand the
              // correction back as a failed action.
              val correction =
                s"Security gate: the persona's allowed security level '$ceiling' is exceeded by planned instruments: " +
                s"${offenders.mkString(", ")}. Re-plan using only instruments at or below '$ceiling', or answer without actions."
              ActivityContext.withActivityId(activityId) {
                logger.warn(s"Security gate denied autonomously (fail-closed) - ceiling=$ceiling, offenders=${offenders.mkString(", ")}")
              }
              Future.successful(Some(securityGateOutcome(plan, env, globalActionOffset, correction)))
            else
              // Interactive mode: ask the operator through an input request on a
              // "question" action card and wait for the selected option.
              ActivityContext.withActivityId(activityId) {
                logger.info(s"Security gate confirmation required - ceiling=$ceiling, offenders=${offenders.mkString(", ")}")
              }
              val conversationId = ctx.activity.conversationId
              val securityGateOptions = InstrumentOptionsLoader.resolveInstrumentOptions(env.agentLanguage)
              val securityGatePromptTemplate = PromptRegistry.requireFragment(securityGateOptions, "securityGatePrompt")
              val securityGatePrompt = PromptRegistry.fillPlaceholders(
                securityGatePromptTemplate,
                Map("ceiling" -> ceiling.toString, "instruments" -> offenders.mkString(", "))
              )
              val securityGateApprove = PromptRegistry.requireFragment(securityGateOptions, "securityGateApproveOption")
              val securityGateReject = PromptRegistry.requireFragment(securityGateOptions, "securityGateRejectOption")
              val requestStartMs = System.currentTimeMillis()
              val securityGateInputRequest = Some(Json.obj(
                "prompt" -> Json.fromString(securityGatePrompt),
                "options" -> Json.arr(Json.fromString(securityGateApprove), Json.fromString(securityGateReject)),
                "multiSelect" -> Json.fromBoolean(false)
              ))
              // The input request travels in the parameters field of a "question" card at local
              // index 0 and the batch's first global index. Later updates use the same indices and
              // instrument name.
              sendActionUpdate(env, activityId, conversationId, 0, globalActionOffset, "question", "running", None, None, 0L, None, securityGateInputRequest)
              // Bounded wait for the operator's choice. Deny-on-timeout (fail-closed,
              // consistent with autonomy mode).
              JsonRequestBroker.sendRequest(
                "security",
                activityId,
                SecurityGateConfirmationTimeoutMs,
                responseJson => securityGateResult(securityGateApprove, requestStartMs, securityGateReject, responseJson),
                securityGateTimeout(requestStartMs),
                th => securityGateAborted(requestStartMs, th)
              ).map { securityGateResult =>
                // Only an exact selection of the approve label yields Success; rejection, timeout
                // and abort all arrive here as Error results.
                if securityGateResult.status == InstrumentResultStatus.Success then
                  // User approved: proceed executing the batch.
                  ActivityContext.withActivityId(activityId) {
                    logger.debug(s"Security gate approved by user - ceiling=$ceiling, offenders=${offenders.mkString(", ")}")
                  }
                  sendActionUpdate(
                    env, activityId, conversationId, 0, globalActionOffset, "question", "success",
                    Some(s"User approved executing instruments above security level '$ceiling'"),
                    None, 0L, None, None
                  )
                  None
                else
                  // User rejected, timed out or aborted: deny the batch, fail closed.
                  val userComment = securityGateResult.error.map(_.message).getOrElse("")
                  val correction =
                    s"Security gate: the persona's allowed security level '$ceiling' is exceeded by planned instruments: " +
                    s"${offenders.mkString(", ")}." +
                    (if userComment.nonEmpty then s" User comment: $userComment" else "")
                  ActivityContext.withActivityId(activityId) {
                    logger.info(s"Security gate rejected by user - ceiling=$ceiling, offenders=${offenders.mkString(", ")}, comment='$userComment'")
                  }
                  sendActionUpdate(
                    env, activityId, conversationId, 0, globalActionOffset, "question", "failed",
                    None, Some(correction), 0L, None, None
                  )
                  Some(securityGateOutcome(plan, env, globalActionOffset, correction))
              }(using summon[ExecutionContext])
      securityDeniedF.flatMap {
        case Some(outcome) => Future.successful(outcome)
        case None =>
          // Starts the per-action loop with an empty accumulator at the activity-wide offset.
          executeRemaining(ctx, plan.actions, env, List.empty, globalActionOffset, UsageStats.empty)
      }(using summon[ExecutionContext])

  /** The ExecutionResult returned when the security gate denies a planned batch.
    * The correction message is emitted as a single failing action result, and all
    * planned actions are returned as not executed.
    */
  private def securityGateOutcome(plan: ActionPlan, env: ExecutionEnv,
                                  globalActionOffset: Int, correction: String): ExecutionResult =
    // The corrective result is built around a synthetic "question" action, not one from the plan;
    // its rationale names the gate.
    val gateAction = PlannedAction("question", Map.empty, Some("security gate confirmation"))
    val correctiveAction = buildActionResult(gateAction, correction, 0L, env.loopNumber, None, None)
    // The gate action is the only result. The offset is not advanced, since nothing ran, and every
    // planned action is handed back as not executed.
    ExecutionResult(
      List(correctiveAction),
      Some(correctiveAction),
      plan.actions,
      globalActionOffset,
      UsageStats.empty
    )

  /** Parse the operator's selection into an InstrumentResult.
    *
    * Selecting exactly the approve option succeeds; anything else is a rejection,
    * whose comment is the selection itself (empty for the reject option).
    */
  private def securityGateResult(
      approveLabel: String,
      startMs: Long,
      rejectLabel: String,
      responseJson: Json
  ): InstrumentResult =
    // A missing or malformed "selected" field is read as an empty selection and reported as
    // "(cancelled)".
    val selected = responseJson.hcursor.get[List[String]]("selected").getOrElse(List.empty)
    if selected == List(approveLabel) then
      InstrumentResult.stdio(approveLabel, durationMs = System.currentTimeMillis() - startMs)
    else
      // The reject option yields an empty comment. Any other selection, including several options
      // at once, is quoted back; for example ["A", "B"] gives "A, B".
      securityGateRejection(
        startMs,
        if selected != List(rejectLabel) then
          if selected.nonEmpty then selected.mkString(", ") else "(cancelled)"
        else ""
      )

  /** Timeout handler for security gate: fail-closed denial (same as autonomy mode). */
  private def securityGateTimeout(startMs: Long): InstrumentResult =
    // With the 300000 ms timeout this reads "(no response within 300s)".
    securityGateRejection(startMs, s"(no response within ${SecurityGateConfirmationTimeoutMs / 1000L}s)")

  private def securityGateAborted(startMs: Long, th: Throwable): InstrumentResult =
    securityGateRejection(startMs, "(aborted)")

  /** A rejected security-gate confirmation; the reason becomes the error message. */
  private def securityGateRejection(startMs: Long, reason: String): InstrumentResult =
    InstrumentResult.stdio(
      "",
      reason,
      status = InstrumentResultStatus.Error,
      error = Some(InstrumentError("SECURITY_GATE_REJECTED", reason, None)),
      durationMs = System.currentTimeMillis() - startMs
    )

  /** Execute a list of actions recursively, tracking the global action index in offset.
    *
    * @return ExecutionResult with accumulated results and aggregated usage
    */
  private def executeRemaining(
      ctx: ReasoningContext,
      remaining: List[PlannedAction],
      env: ExecutionEnv,
      acc: List[ExecutedAction],
      offset: Int,
      usageAcc: UsageStats
  )(using ExecutionContext): Future[ExecutionResult] =
    remaining match
      case Nil =>
        // Reaching the end means no action failed hard, and offset is the next free global index.
        Future.successful(
          ExecutionResult(acc, None, List.empty, offset, usageAcc)
        )
      case planned :: rest =>
        val activityId = ctx.activity.id
        // Check for stop requests before each action
        if env.signalManager.isStopRequested(activityId) then
          Future.failed(ActivityStoppedException(activityId))
        else
          // acc gains exactly one entry per action that continues the loop. So actionIndex is the
          // position within this batch, offset is the activity-wide index, and offset -
          // actionIndex stays equal to globalActionOffset.
          val actionIndex = acc.size
          // Coerce string-wrapped parameter values to the types declared in the
          // instrument's input schema. No schema: use as-is.
          val action = env.executionConfig.availableInstruments()
            .find(_.name == planned.instrument)
            .flatMap(_.inputSchema)
            .map { schema =>
              PlannedAction(
                planned.instrument,
                coerceStringParameters(planned.parameters, schema, Some(activityId)),
                planned.rationale,
                planned.riskLevel
              )
            }
            .getOrElse(planned)
          val conversationId = ctx.activity.conversationId
          // Start timing - measure instrument execution duration
          val startTime = System.currentTimeMillis()
          ActivityContext.withActivityId(activityId) {
            logger.debug(s"Executing action $actionIndex - instrument=${action.instrument}, risk=${action.riskLevel}")
            // Each parameter value is cut to 50 characters of compact JSON in this log line.
            logger.debug(s"Action $actionIndex params: ${action.parameters.map(p => s"${p._1}=${p._2.noSpaces.take(50)}").mkString(", ")}")
          }
          val validationFailure: Option[ExecutedAction] =
            // Check if instrument exists
            if !env.executionConfig.availableInstruments().exists(_.name == action.instrument) then
              val availableNames = env.executionConfig.availableInstruments().map(_.name).sorted.mkString(", ")
              val error = s"Instrument '${action.instrument}' not found. Available: $availableNames"
              ActivityContext.withActivityId(activityId) {
                logger.info(s"Action $actionIndex failed validation - $error")
              }
              sendActionUpdate(env, activityId, conversationId, actionIndex, offset, action.instrument, "failed", None, Some(error), 0L, action.rationale, None)
              Some(buildActionResult(action, error, 0L, env.loopNumber, None, None))
            else
              // Schema-verify parameters before execution. If validation fails,
              // return a structured error so the planner can self-correct.
              env.executionConfig.availableInstruments()
                .find(_.name == action.instrument)
                .flatMap(_.inputSchema)
                .flatMap(schema => validateParameters(action.parameters, schema))
                .map { error =>
                  ActivityContext.withActivityId(activityId) {
                    logger.info(s"Action $actionIndex schema validation failed - $error")
                  }
                  sendActionUpdate(env, activityId, conversationId, actionIndex, offset, action.instrument, "failed", None, Some(error), 0L, action.rationale, None)
                  buildActionResult(action, error, 0L, env.loopNumber, None, None)
                }

          val resultF: Future[ExecutedAction] = validationFailure match
            case Some(failure) => Future.successful(failure)
            case None =>
              // Validation passed - execute the instrument.
              val instrument = action.instrument
              // Display parameters have action references substituted; only the
              // invocation parameters additionally carry resolved secrets.
              val (displayParams, invocationParams) =
                val rawParams = Json.obj(action.parameters.toSeq*)
                // Without a result store every reference resolves to nothing and stays in the
                // parameters verbatim.
                val resultAccessor: Int => Option[Json] = env.resultStore match
                  case Some(store) => index => store.readResultJson(index)
                  case _ => _ => None
                val substituted = substituteJson(rawParams, resultAccessor)
                // Secrets are resolved only when both a public key and a data directory are
                // present.
                val resolved = (env.publicKey, env.dataDir) match
                  case (Some(publicKey), Some(dataDir)) =>
                    // If resolution fails, the substituted parameters are used unchanged, so the
                    // instrument still runs with any secret placeholders unresolved. Missing
                    // secrets are only warned about.
                    SecretResolver.resolvePlaceholders(dataDir, publicKey, substituted) match
                      case Success((withSecrets, missing)) =>
                        if missing.nonEmpty then
                          ActivityContext.withActivityId(activityId) {
                            logger.warn(s"Missing secrets for action ${action.instrument}: ${missing.mkString(", ")}")
                          }
                        withSecrets
                      case Failure(e) =>
                        ActivityContext.withActivityId(activityId) {
                          logger.warn(s"Failed to resolve secrets: ${e.getMessage}")
                        }
                        substituted
                  case _ => substituted
                (substituted, resolved)
              // Keep a per-action record of the parameters in the conversation's logs folder
              env.conversationDirPath.foreach { dir =>
                // Failures writing the parameter log are only warned about and never fail the
                // action.
                try
                  val logsDir = Paths.get(dir).resolve("logs")
                  Files.createDirectories(logsDir)
                  // The file name uses the global index, so files from different loops of the same
                  // activity do not collide. Files.writeString replaces an existing file of the
                  // same name.
                  val logFile = logsDir.resolve(s"${activityId}_action_${offset}_${action.instrument}.json")
                  val entry = Json.obj(
                    "activityId" -> Json.fromString(activityId),
                    "actionIndex" -> Json.fromInt(actionIndex),
                    "globalIndex" -> Json.fromInt(offset),
                    "instrument" -> Json.fromString(action.instrument),
                    "parameters" -> displayParams,
                    "rationale" -> action.rationale.map(Json.fromString).getOrElse(Json.Null),
                    "riskLevel" -> action.riskLevel.map(Json.fromString).getOrElse(Json.Null),
                    "loopNumber" -> Json.fromInt(env.loopNumber),
                    "timestamp" -> Json.fromString(Instant.now().toString)
                  )
                  Files.writeString(logFile, entry.spaces2)
                  logger.debug(s"Logged action params to $logFile")
                catch
                  case e: Exception =>
                    ActivityContext.withActivityId(activityId) {
                      logger.warn(s"Failed to log action params: ${e.getMessage}")
                    }
              }
              // Send action started update
              sendActionUpdate(env, activityId, conversationId, actionIndex, offset, action.instrument, "running", None, None, 0L, action.rationale, Some(displayParams))
              // An agent token is issued only when a public key is configured.
              val agentToken = env.publicKey.map(publicKey => AgentTokenRegistry.issue(activityId, publicKey))
              val maxTimeoutMs = env.executionConfig.resolveMaxTimeout(instrument)
              val accountInfo = env.accountInfoRef.get()
              val planSlug = accountInfo.map(_.plan.slug)
              val purchasedPlugins = accountInfo.map(_.purchasedPlugins).getOrElse(List.empty)
              val stopSignal = env.signalManager.awaitStop(activityId)
              val invocationContext = InvocationContext(
                activityId,
                env.sessionId,
                Some(activityId),
                env.autonomous,
                env.publicKey,
                env.dataDir,
                env.conversationDirPath,
                agentToken,
                env.localApiBaseUrl,
                env.userAgent,
                Some(maxTimeoutMs),
                planSlug,
                purchasedPlugins,
                env.agentLanguage,
                () => stopSignal.isCompleted
              )
              val invocation = env.executionConfig.instrumentInvoker(action.instrument, invocationParams, invocationContext)
              val bufferMs = env.executionConfig.actionTimeoutBufferMs
              // A question waits for the operator, so its own timeoutMs is honoured when longer
              val timeoutMs =
                if "question" == instrument then
                  // Example: with maxTimeoutMs 60000, a question carrying "timeoutMs": 300000 and
                  // a 5000 ms buffer waits 305000 ms. A smaller, missing or non-integer timeoutMs
                  // leaves 65000 ms. The value is read from invocationParams, after coercion and
                  // substitution.
                  math.max(maxTimeoutMs, invocationParams.hcursor.get[Long]("timeoutMs").getOrElse(maxTimeoutMs)) + bufferMs
                else maxTimeoutMs + bufferMs
              val timed = withTimeout(invocation, timeoutMs, action.instrument)
              // A stop request cuts the action short
              val stopped = stopSignal.map(_ => throw ActivityStoppedException(activityId))
              // Whichever finishes first, the timed invocation or the stop, decides the action.
              // The losing invocation is not cancelled and keeps running in the background.
              val raced = Future.firstCompletedOf(List(timed, stopped))
              // Only logs: a result that arrives after a stop has already won is dropped rather
              // than recorded or reported.
              timed.onComplete { _ =>
                raced.value match
                  case Some(Failure(_: ActivityStoppedException)) =>
                    ActivityContext.withActivityId(activityId) {
                      logger.debug(s"Discarded abandoned invocation result for action $actionIndex ($instrument) - stop already cut the action")
                    }
                  case _ => ()
              }
              raced
                .map { result =>
                  ActivityContext.withActivityId(activityId) {
                    finishAction(startTime, result, env, offset, action, actionIndex, instrument, activityId, conversationId, displayParams)
                  }
                }
                .recover {
                  // The stop is rethrown, so the whole batch future fails with it. No envelope is
                  // recorded, no "failed" update is sent, and earlier results of this batch are
                  // not returned.
                  case stop: ActivityStoppedException =>
                    ActivityContext.withActivityId(activityId) {
                      logger.debug(
                        s"Stop cut action $actionIndex ($instrument) mid-flight after ${System.currentTimeMillis() - startTime}ms - propagating stop without per-action bookkeeping"
                      )
                    }
                    throw stop
                  // Everything else, including the TimeoutException from withTimeout, becomes a
                  // failed ActionResult with a recorded stderr envelope, so the batch can still
                  // decide whether to continue.
                  case e =>
                    ActivityContext.withActivityId(activityId) {
                      val duration = System.currentTimeMillis() - startTime
                      logger.error(s"Action $actionIndex threw exception - duration=${duration}ms, error=${e.getMessage}")
                      val usageOnly = UsageStats.recordUsage(duration, instrument, ProviderFailureClassifier.describeLostAttempts(e), Map.empty)
                      // Consistent "ExceptionClass: message" format
                      val errorMsg = s"${e.getClass.getSimpleName}: ${Option(e.getMessage).getOrElse(e.toString)}"
                      // Store the failure as the action's output envelope (skip if no ResultStore attached)
                      val digest = env.resultStore.flatMap { store =>
                        store.writeEnvelope(offset, instrument, ActionOutputEnvelope(stdout = "", stderr = errorMsg))
                        store.readEnvelope(offset, instrument)
                      }
                      digest.foreach { d =>
                        logger.debug(s"Recorded failure envelope for thrown action failure - action=$actionIndex, file=${d.filePath}")
                      }
                      sendActionUpdate(
                        env, activityId, conversationId, actionIndex, offset, action.instrument, "failed",
                        error = Some(errorMsg), durationMs = duration,
                        rationale = action.rationale, parameters = Some(displayParams)
                      )
                      buildActionResult(action, errorMsg, duration, env.loopNumber, Some(usageOnly), digest)
                    }
                }

          resultF.flatMap { result =>
            // Usage is accumulated for failed actions too, including thrown failures via
            // usageOnly.
            val usage = result.actionUsage.map(actionUsage => usageAcc.plus(actionUsage)).getOrElse(usageAcc)
            if result.success then
              executeRemaining(ctx, rest, env, acc :+ result, offset + 1, usage)
            else if result.error.exists { error =>
                val lower = error.toLowerCase
                lower.contains("http 429") || lower.contains("too many requests") ||
                  lower.contains("rate limit") || lower.contains("rate-limit") || lower.contains("ratelimit")
              } then
              // A transient rate-limit failure does not discard the remaining actions.
              ActivityContext.withActivityId(activityId) {
                logger.info(s"Action $actionIndex (${planned.instrument}) failed with a transient rate-limit signal, continuing with ${rest.size} remaining actions")
              }
              executeRemaining(ctx, rest, env, acc :+ result, offset + 1, usage)
            else
              ActivityContext.withActivityId(activityId) {
                logger.info(s"Action $actionIndex (${planned.instrument}) failed, discarding ${rest.size} remaining actions")
              }
              // The failing result is returned separately and not appended to acc. offset still
              // counts it, and rest is returned as not executed.
              Future.successful(ExecutionResult(acc, Some(result), rest, offset + 1, usage))
          }

  /**
   * One daemon thread only fires timeout tasks, which just fail a promise. Being a daemon, it does
   * not keep the JVM alive.
   */
  private val timeoutScheduler: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { runnable =>
      val thread = new Thread(runnable, "execution-timeout-scheduler")
      thread.setDaemon(true)
      thread
    }

  /** Fail the returned future when the invocation does not complete within timeoutMs. */
  private def withTimeout[T](future: Future[T], timeoutMs: Long, instrumentName: String)(using ExecutionContext): Future[T] =
    // The promise is completed at most once: whichever comes first, the scheduled failure or the
    // invocation's completion, wins, and the other try call is a no-op.
    val promise = Promise[T]()
    val timeoutTask = timeoutScheduler.schedule(
      (() => promise.tryFailure(new TimeoutException(s"Action '$instrumentName' timed out after ${timeoutMs}ms"))): Runnable,
      timeoutMs,
      TimeUnit.MILLISECONDS
    )
    future.onComplete { result =>
      // cancel(false) only drops a still-pending timeout task. Nothing is interrupted, and a
      // timeout never cancels the invocation itself.
      timeoutTask.cancel(false)
      promise.tryComplete(result)
    }
    promise.future

  /** Record the outcome of a completed invocation: store its output envelope, log and
    * aggregate its usage, send the final action update and build the ActionResult.
    */
  private def finishAction(
      startTime: Long,
      result: InstrumentResult,
      env: ExecutionEnv,
      globalIndex: Int,
      action: PlannedAction,
      actionIndex: Int,
      instrument: String,
      activityId: String,
      conversationId: String,
      displayParams: Json
  ): ExecutedAction =
    val durationMs = System.currentTimeMillis() - startTime
    val success = result.status == InstrumentResultStatus.Success
    // With a store, data that decodes as an envelope is stored as is. Any other data is stored as
    // compact JSON stdout with empty stderr, and no data as empty stdout.
    val digest: Option[ActionDigest] = env.resultStore match
      case Some(store) =>
        val envelope = result.data
          .flatMap(_.as[ActionOutputEnvelope].toOption)
          .getOrElse(ActionOutputEnvelope(result.data.map(_.noSpaces).getOrElse(""), ""))
        store.writeEnvelope(globalIndex, action.instrument, envelope)
        store.readEnvelope(globalIndex, action.instrument)
      case _ =>
        // Without a store the digest has empty path and preview fields, and its size counts
        // characters of compact JSON.
        val outputSize = result.data.map(_.noSpaces.length.toLong).getOrElse(0L)
        Some(ActionDigest(globalIndex, action.instrument, "", outputSize, "", ""))
    val llmUsage = result.llmUsage.flatMap(_.as[UsageStats].toOption)
    llmUsage.foreach { u =>
      logger.debug(
        s"Action $actionIndex ($instrument) reported instrument-internal LLM usage - model=${u.model.getOrElse("unknown")}, promptTokens=${u.promptEvalCount}, completionTokens=${u.evalCount}, calls=${u.llmCallCount}"
      )
    }
    val serviceUsage = result.serviceUsage.flatMap(_.as[PlatformServiceUsage].toOption)
    serviceUsage.foreach { u =>
      logger.debug(s"Action $actionIndex ($instrument) consumed platform service credits - creditsUsed=${u.creditsUsed}, creditsCap=${u.creditsCap}")
    }
    val usage = UsageStats.recordUsage(
      durationMs,
      instrument,
      llmUsage,
      serviceUsage.fold(Map.empty[String, Int])(u => Map(instrument -> u.creditsUsed))
    )
    val error: Option[String] =
      if !success then
        val message = result.error.map { err =>
          // JSON null details are treated as absent; other details are cut to 500 characters of
          // compact JSON.
          val details = err.details
            .filterNot(_.isNull)
            .map(d => s" \u2014 details: ${d.noSpaces.take(MaxErrorDetailChars)}")
            .getOrElse("")
          s"[${err.code}] ${err.message}$details"
        }.getOrElse("Unknown error")
        // Example error text: "[E42] failed — details: {...}", followed by " — detail" when
        // OutputParser.summarize finds one in the data.
        result.data.map(_.noSpaces).flatMap(OutputParser.summarize) match
          case Some((detail, _)) => Some(s"$message \u2014 $detail")
          case None => Some(message)
      else None
    if success then
      val envelope = result.data.flatMap(_.as[ActionOutputEnvelope].toOption)
      val stdoutSize = envelope.map(_.stdout.length).getOrElse(0)
      val stderrSize = envelope.map(_.stderr.length).getOrElse(0)
      logger.debug(s"Action $actionIndex completed successfully - duration=${durationMs}ms, stdoutSize=$stdoutSize, stderrSize=$stderrSize, category=$instrument")
    else
      logger.info(s"Action $actionIndex failed - duration=${durationMs}ms, error=${error.getOrElse("unknown")}")
    val resultPreview = result.data.map { json =>
      val text = json.noSpaces
      // Previews over 65536 characters are cut to that length and given a marker. Without data,
      // the digest's stdout preview is used.
      if text.length > 65536 then text.take(65536) + "... [truncated]" else text
    }.orElse(digest.map(_.stdoutPreview))
    sendActionUpdate(
      env, activityId, conversationId, actionIndex, globalIndex, action.instrument,
      if success then "success" else "failed",
      resultPreview, error, durationMs, action.rationale, Some(displayParams)
    )
    ExecutedAction(action, success, digest, error, durationMs, Some(env.loopNumber), Some(usage))

  /** Check the parameters against the schema's required list and declared property types.
    *
    * @return an error message, or None when the parameters are valid
    */
  private def validateParameters(parameters: Map[String, Json], schema: Json): Option[String] =
    val cursor = schema.hcursor
    val required = cursor.downField("required").as[List[String]].getOrElse(List.empty)
    val properties = cursor.downField("properties").focus.flatMap(_.asObject)
    // Missing required parameters are reported on their own; type checks run only once all
    // required ones are present.
    val missing = required.filterNot(parameters.contains)
    if missing.nonEmpty then
      Some(s"Missing required parameters: ${missing.mkString(", ")}")
    else
      val typeErrors = properties.toList.flatMap { props =>
        parameters.flatMap { case (name, value) =>
          // Parameters not declared in properties, and properties without a "type", are not
          // type-checked.
          props(name).flatMap { propSchema =>
            propSchema.hcursor.get[String]("type").toOption.flatMap { expectedType =>
              val actualType = jsonTypeName(value, expectedType)
              // null is accepted for every declared type, and "any" accepts every value. Type
              // errors are joined with "; ".
              if actualType != expectedType && actualType != "null" && expectedType != "any" then
                Some(s"Parameter '$name': expected $expectedType, got $actualType")
              else None
            }
          }
        }
      }
      if typeErrors.nonEmpty then Some(typeErrors.mkString("; ")) else None

  /** Type-name for JSON values, used in schema-validation error messages. */
  private def jsonTypeName(value: Json, expectedType: String): String =
    if value.isString then "string"
    else if value.isNumber then
      // Whole numbers count as "integer" when the schema asks for one
      if expectedType == "integer" then value.asNumber.flatMap(_.toLong).map(_ => "integer").getOrElse("number")
      else "number"
    else if value.isBoolean then "boolean"
    else if value.isArray then "array"
    else if value.isObject then "object"
    else if value.isNull then "null"
    else "unknown"

  /** Replace string-wrapped values ("42", "1.5", "true") with the JSON type declared
    * for the parameter in the schema's properties. Other values stay as they are.
    */
  private def coerceStringParameters(
      parameters: Map[String, Json],
      schema: Json,
      activityId: Option[String]
  ): Map[String, Json] =
    schema.hcursor.downField("properties").focus.flatMap(_.asObject).fold(parameters) { properties =>
      parameters.map { case (name, value) =>
        properties(name).flatMap { propSchema =>
          // Only string values are coerced, and only for integer, number and boolean properties.
          // Everything else is returned unchanged.
          value.asString.flatMap { raw =>
            propSchema.hcursor.get[String]("type").toOption.flatMap {
              // The regex admits digits of any length, but toLongOption fails on overflow. A value
              // like "99999999999999999999" therefore stays a string and then fails validation as
              // a string where an integer was expected.
              case "integer" if CoercibleIntegerLiteral.matches(raw) => raw.toLongOption.map(Json.fromLong)
              // Only plain decimals match: no exponent, no leading "+", no bare ".5" or "5.". For
              // example, "1.50" becomes the number 1.50.
              case "number" if CoercibleDecimalLiteral.matches(raw) => Some(Json.fromBigDecimal(BigDecimal(raw)))
              // Booleans coerce only from exactly lower-case "true" and "false"; "True" stays a
              // string.
              case "boolean" if raw == "true" => Some(Json.fromBoolean(true))
              case "boolean" if raw == "false" => Some(Json.fromBoolean(false))
              case _ => None
            }
          }
        } match
          case Some(coerced) =>
            ActivityContext.withOptionalActivityId(activityId) {
              logger.debug(s"Coerced string-wrapped parameter '$name' (${value.name} -> ${coerced.name})")
            }
            name -> coerced
          case None =>
            name -> value
      }
    }

  // Literals accepted when coercing string-wrapped integer and number parameters.
  private val CoercibleIntegerLiteral = "-?\\d+".r
  private val CoercibleDecimalLiteral = "-?\\d+(?:\\.\\d+)?".r

  /** Pattern for {{action_N_result[index].field}} references */
  private val refPattern = "\\{\\{action_(\\d+)_result(?:\\[(\\d+)\\])?(?:\\.(\\w+))?\\}\\}(?:\\[(\\d+)\\])?(?:\\.(\\w+))?".r

  /** Resolve a single reference to an action result value.
    *
    * An array index (inside or after the braces) selects an array element; otherwise a
    * field name selects an object field. A bare reference to a media result
    * (one with a `_mediaType` field) resolves to its `path`.
    */
  private def resolveReference(
    m: Regex.Match,
    resultAccessor: Int => Option[Json]
  ): Option[Json] =
    val refIdx = m.group(1).toInt
    // An index or field inside the braces takes precedence over one after them.
    val arrayIdx = Option(m.group(2)).orElse(Option(m.group(4))).map(_.toInt)
    val field = Option(m.group(3)).orElse(Option(m.group(5)))

    // A missing result yields None, which leaves the reference text in place. An out-of-range
    // index or absent field falls back to the whole result.
    resultAccessor(refIdx).map: resultJson =>
      (arrayIdx, field) match
        case (Some(i), _) =>
          // [idx] - access array element
          resultJson.asArray.flatMap(_.lift(i)).getOrElse(resultJson)
        case (_, Some(f)) =>
          // .field - access field on result directly
          resultJson.hcursor.downField(f).focus.getOrElse(resultJson)
        case _ =>
          // Bare reference - media results resolve to their path, others to the full result
          val cursor = resultJson.hcursor
          cursor.downField("_mediaType").focus match
            // A media result without a "path" resolves to the whole result.
            case Some(_) => cursor.downField("path").focus.getOrElse(resultJson)
            case _ => resultJson

  /** Truncate a substituted result to a maximum length to prevent context bloat.
    * Appends a truncation marker so the LLM knows the value was cut. */
  private def truncateResult(s: String): String =
    if s.length <= MaxSubstitutedResultChars then s
    else
      // Truncate and append marker - the LLM needs to know the value was cut
      s.take(MaxSubstitutedResultChars) + s"...[truncated, ${s.length} chars total]"

  /** Maximum characters for a substituted result. Prevents large JSON from bloating
    * the conversation context when substituted via {{action_N_result}} references. */
  private val MaxSubstitutedResultChars = 10240

  /** Substitute {{action_N_result[idx].field}} references in JSON parameter values.
    *
    * Handles both bare string values ({{action_1_result}}) and string values containing
    * references ({{action_1_result.mood}}). Non-string JSON values are traversed
    * recursively to find and substitute references in nested strings.
    */
  private def substituteJson(
      json: Json,
      resultAccessor: Int => Option[Json]
  ): Json =
    // Fast path: check if this JSON string contains any references at all
    json.asString match
      // The contains check spares the regex for strings with no reference.
      case Some(s) if s.contains("{{action_") =>
        refPattern.findFirstMatchIn(s) match
          // The value is replaced by the resolved JSON, of any type, only when the first reference
          // is the entire trimmed value. Surrounding whitespace is dropped in that case.
          case Some(m) if m.matched == s.trim =>
            // Bare reference - replace entire string value with resolved result JSON,
            // preserving structured output (arrays, objects). Long strings are truncated.
            resolveReference(m, resultAccessor)
              .map { resolved =>
                resolved.asString match
                  // Only string results are truncated here; arrays and objects keep their full
                  // size. Example: a 20000-character string becomes its first 10240 characters
                  // followed by "...[truncated, 20000 chars total]".
                  case Some(text) if text.length > MaxSubstitutedResultChars => Json.fromString(truncateResult(text))
                  case _ => resolved
              }
              .getOrElse(json)
          case _ =>
            // Reference is part of a larger string - substitute and return as string.
            Json.fromString(substituteString(s, resultAccessor))
      case Some(_) =>
        // String without {{action_ - return unchanged
        json
      case None =>
        // Not a string - traverse children
        if json.isObject then
          json.asObject.map { obj =>
            // Fields are rebuilt in their original order.
            val substitutedFields = obj.toList.map { case (k, v) => k -> substituteJson(v, resultAccessor) }
            Json.obj(substitutedFields*)
          }.getOrElse(json)
        else if json.isArray then
          json.asArray.map { arr =>
            Json.arr(arr.map(substituteJson(_, resultAccessor))*)
          }.getOrElse(json)
        else json

  /** Substitute {{action_N_result[idx].field}} references within a string.
    * Replaces matched regions with the resolved value as a string; unresolved
    * references are left in place.
    * Results are truncated to MaxSubstitutedResultChars to prevent context bloat. */
  private def substituteString(
      s: String,
      resultAccessor: Int => Option[Json]
  ): String =
    // Single replaceAllIn pass - handles all reference forms uniformly
    refPattern.replaceAllIn(s, m =>
      resolveReference(m, resultAccessor)
        .map(resolved => java.util.regex.Matcher.quoteReplacement(truncateResult(resolved.asString.getOrElse(resolved.noSpaces))))
        .getOrElse(m.matched)
    )

  /** Substitute {{action_N_result[idx].field}} references in a string. */
  def substituteReferences(
      s: String,
      resultAccessor: Int => Option[Json]
  ): String =
    // Public entry point with the same rules as embedded references: every match becomes text,
    // never structured JSON.
    substituteString(s, resultAccessor)
