/*
 * Runs one activity as its own typed actor, taking it from enrichment and context retrieval
 * through LLM reasoning to completion, failure or stop. startActivity registers signal state,
 * marks the activity Processing and starts both preparatory futures, whose results come back as
 * Step messages. processActivity is a recursive behaviour that holds the collected enrichment and
 * context as parameters and sends PreReasoningReady to itself once both are present. Reasoning
 * waits for session-manager lookups and the language override, then pipes its outcome back as
 * ReasoningDone, Stopped or Failed, with the failure category encoded as a string prefix. Each of
 * those three steps runs recordCompletion, updates the store, notifies the response target, sends
 * ChildDone to the parent and stops the actor, and the failure and stop paths also persist usage
 * captured before the interruption.
 */
package unnamed

import hefty.core.session.SessionManager
import com.typesafe.scalalogging.LazyLogging
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.pattern.CircuitBreakerOpenException
import org.apache.pekko.util.Timeout
import hefty.core.instrument.RiskLevel
import ActivityMessages.{ActivityCommand, ChildDone}
import ErrorInfo.given
import ErrorEventEncoder.given
import ConversationMessage.given

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/** Activity processor behaviors.
  *
  * Each activity gets its own actor: enrichment and context building run in parallel,
  * and reasoning starts once both are done.
  * Phase transitions are driven by [[Step]] commands piped internally via `pipeToSelf`.
  * On completion, delivers results to the originating connection and notifies the parent.
  */
object ActivityProcessor extends LazyLogging:

  import Enrichment.given

  /** Commands driving an activity through its lifecycle phases. */
  type Step = ReasoningProtocol.Step

  /**
   * Stop and Cue are public aliases, while the phase-result aliases below are private to this
   * object.
   */
  val Stop = ReasoningProtocol.Stop
  val Cue = ReasoningProtocol.Cue
  private val EnrichmentDone = ReasoningProtocol.EnrichmentDone
  private val ContextDone = ReasoningProtocol.ContextDone
  private val PreReasoningReady = ReasoningProtocol.PreReasoningReady
  private val ReasoningDone = ReasoningProtocol.ReasoningDone
  private val Failed = ReasoningProtocol.Failed
  private val Stopped = ReasoningProtocol.Stopped

  /** Bundle all injected dependencies for the activity processor. */
  type Deps = ReasoningProtocol.Deps
  /**
   * Value alias for the companion, so it can be reached as ActivityProcessor.Deps as well as
   * through ReasoningProtocol.
   */
  val Deps = ReasoningProtocol.Deps

  /** Start processing a single activity through its lifecycle phases.
    *
    * Kicks off enrichment and context building; their results arrive as [[Step]]
    * commands piped via `pipeToSelf` and are handled by `processActivity`.
    */
  def startActivity(
    activity: Activity,
    conv: Conversation,
    responseTarget: ActorRef[ActivityNotification],
    autonomous: Boolean,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    personaPreamble: Option[String],
    providerPreference: Option[ProviderPreference],
    personaRiskCeiling: Option[RiskLevel],
    priority: Int,
    pinnedKnowledgeIds: List[String],
    deps: Deps,
    parentRef: ActorRef[ActivityCommand]
  ): Behavior[Step] =
    // The static MDC puts activityId and conversationId on every log line this actor writes; the
    // per-message function adds nothing, so no step changes the MDC.
    Behaviors.withMdc[Step](
      Map(
        "activityId" -> activity.id,
        "conversationId" -> conv.id
      ),
      (_: Step) => Map.empty[String, String]
    ) {
      // Setup runs once when the actor is spawned, so the registration, metric and notifications
      // below happen once per activity.
      Behaviors.setup[Step] { context =>
        given ExecutionContext = context.executionContext
        val activityId = activity.id
        val conversationId = conv.id
        // Only the input length is logged, not the text; an input with no raw text is logged as 0.
        context.log.info(
          "ActivityProcessor started - inputLength: {}, autonomous: {}",
          activity.input.rawText.map(_.length).getOrElse(0),
          autonomous
        )
        HeftyMetrics.activityCount.add(1, HeftyMetrics.activityAttributes(conversationId, "processing"))
        // The ceiling is only logged here; the value itself is carried through processActivity
        // into ReasoningPhase.reasonActivity.
        personaRiskCeiling.foreach { ceiling =>
          context.log.debug("Activity {} starting under persona risk ceiling {}", activityId, ceiling)
        }
        // putIfAbsent leaves an existing entry under this id untouched rather than resetting it;
        // recordCompletion removes the entry when the activity ends.
        deps.signalManager.signals.putIfAbsent(activityId, SignalManager.SignalState())
        deps.store.setActivityStatus(activityId, ActivityStatus.Processing)
        // Sent during setup, so the connection hears Processing before either preparatory future
        // can report back.
        responseTarget ! StatusNotification(
          activityId,
          conversationId,
          ActivityStatus.Processing,
          0,
          activity.input.rawText
        )

        // Enrichment and context building run in parallel
        context.pipeToSelf(EnrichmentPhase.enrich(activity, deps.config, pinnedKnowledgeIds)) {
          // Both pipeToSelf results come back as ordinary messages, so enrichment and context can
          // arrive in either order.
          case Success(enrichment) => ReasoningProtocol.EnrichmentDone(enrichment)
          // A failed enrichment is downgraded to Enrichment.empty, so the activity still reaches
          // reasoning, just without matched skills or antipatterns.
          case Failure(ex) =>
            ActivityContext.withActivityId(activityId) {
              logger.warn("Enrichment failed: {}", ex.getMessage)
            }
            ReasoningProtocol.EnrichmentDone(Enrichment.empty)
        }
        // A failed context retrieval becomes an empty message list, so reasoning still runs, with
        // no prior conversation.
        context.pipeToSelf(ContextualizingPhase.retrieveContext(conv, deps.store, deps.config, activityId)) {
          case Success(messages) => ReasoningProtocol.ContextDone(messages)
          case Failure(ex) =>
            ActivityContext.withActivityId(activityId) {
              logger.warn("Contextualizing failed: {}", ex.getMessage)
            }
            ReasoningProtocol.ContextDone(List.empty)
        }

        // The first behaviour starts with both slots empty; whichever result arrives first fills
        // its slot, and the second one triggers PreReasoningReady.
        processActivity(
          activity = activity,
          conv = conv,
          responseTarget = responseTarget,
          autonomous = autonomous,
          userRoles = userRoles,
          customRoleConfig = customRoleConfig,
          personaPreamble = personaPreamble,
          providerPreference = providerPreference,
          personaRiskCeiling = personaRiskCeiling,
          priority = priority,
          deps = deps,
          parentRef = parentRef,
          enrichmentOpt = None,
          contextOpt = None
        )
      }
    }

  /** Handle all lifecycle phase steps for a single activity. */
  private def processActivity(
    activity: Activity,
    conv: Conversation,
    responseTarget: ActorRef[ActivityNotification],
    autonomous: Boolean,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    personaPreamble: Option[String],
    providerPreference: Option[ProviderPreference],
    personaRiskCeiling: Option[RiskLevel],
    priority: Int,
    deps: Deps,
    parentRef: ActorRef[ActivityCommand],
    enrichmentOpt: Option[Enrichment],
    contextOpt: Option[List[ConversationMessage]]
  ): Behavior[Step] =
    // All per-activity state lives in the parameters: each phase step returns a new
    // processActivity with updated fields, and Behaviors.same keeps the current ones.
    Behaviors.receive { (context, step) =>
      given ExecutionContext = context.executionContext
      given ActorSystem[Nothing] = context.system
      // Identity fields used by the step handlers below
      val activityId = activity.id
      val conversationId = conv.id

      step match
      // Operator-initiated stop — can arrive in any lifecycle phase.
      case ReasoningProtocol.Stop(reason, notifyRefOverride) =>
        context.log.info("Stop signal received")
        // The stop request and the broker cancellation are how a running reasoning future learns
        // to end; the Stopped step then comes from its ActivityStoppedException.
        deps.signalManager.requestStop(activityId)
        JsonRequestBroker.cancelActivity(activityId)
        notifyRefOverride.getOrElse(responseTarget) ! StoppedNotification.create(
          activityId, conversationId, reason
        )
        // With an override, every later notification from this actor, including the final Stopped
        // one, goes to the override target. Reasoning already under way keeps the target it was
        // started with, because that target was passed into reasonActivity.
        if notifyRefOverride.isDefined then
          processActivity(
            activity = activity,
            conv = conv,
            responseTarget = notifyRefOverride.get,
            autonomous = autonomous,
            userRoles = userRoles,
            customRoleConfig = customRoleConfig,
            personaPreamble = personaPreamble,
            providerPreference = providerPreference,
            personaRiskCeiling = personaRiskCeiling,
            priority = priority,
            deps = deps,
            parentRef = parentRef,
            enrichmentOpt = enrichmentOpt,
            contextOpt = contextOpt
          )
        else Behaviors.same

      // Operator-injected mid-flight cue — can arrive in any lifecycle phase.
      case ReasoningProtocol.Cue(cue) =>
        // Only the first 50 characters of the cue are logged.
        context.log.info("Cue injected - cue: {}", cue.take(50))
        // The cue is queued in the signal manager; any cues still pending when the activity ends
        // are drained in recordCompletion.
        deps.signalManager.addPendingCue(activityId, cue)
        responseTarget ! CueEventEncoder.create(activityId, conversationId, cue)
        Behaviors.same

      // Phase: Enriching → enrichment complete
      case ReasoningProtocol.EnrichmentDone(enrichment) =>
        context.log.info(
          "Enrichment complete - skills={}, antipatterns={}",
          enrichment.matchedSkills.size,
          enrichment.matchedAntipatterns.size
        )
        // Enrichment is persisted before the readiness check, whether or not context has arrived
        // yet.
        deps.store.setActivityEnrichment(activityId, enrichment)
        // If context is ready, go to reasoning; otherwise wait for context
        if contextOpt.isDefined then context.self ! ReasoningProtocol.PreReasoningReady
        // The PreReasoningReady sent above is handled after this new behaviour is installed, so
        // that handler sees enrichmentOpt set.
        processActivity(
          activity = activity,
          conv = conv,
          responseTarget = responseTarget,
          autonomous = autonomous,
          userRoles = userRoles,
          customRoleConfig = customRoleConfig,
          personaPreamble = personaPreamble,
          providerPreference = providerPreference,
          personaRiskCeiling = personaRiskCeiling,
          priority = priority,
          deps = deps,
          parentRef = parentRef,
          enrichmentOpt = Some(enrichment),
          contextOpt = contextOpt
        )

      // Phase: BuildingContext → context complete
      case ReasoningProtocol.ContextDone(conversationContext) =>
        context.log.info("Context complete - messageCount={}", conversationContext.size)
        // The context is stored as compact JSON; the same list is serialized again for the
        // PreReasoningNotification.
        val contextJson = conversationContext.asJson.noSpaces
        deps.store.setActivityContext(activityId, contextJson)
        // If enrichment is ready, go to reasoning; otherwise wait for enrichment
        if enrichmentOpt.isDefined then context.self ! ReasoningProtocol.PreReasoningReady
        // As with enrichment, the self-sent PreReasoningReady is handled by this returned
        // behaviour, which holds the new context.
        processActivity(
          activity = activity,
          conv = conv,
          responseTarget = responseTarget,
          autonomous = autonomous,
          userRoles = userRoles,
          customRoleConfig = customRoleConfig,
          personaPreamble = personaPreamble,
          providerPreference = providerPreference,
          personaRiskCeiling = personaRiskCeiling,
          priority = priority,
          deps = deps,
          parentRef = parentRef,
          enrichmentOpt = enrichmentOpt,
          contextOpt = Some(conversationContext)
        )

      // Phase: PreReasoning → both enrichment and context complete, start reasoning
      case ReasoningProtocol.PreReasoningReady =>
        // This two-second timeout is picked up implicitly by the three session-manager asks and
        // passed explicitly to resolveAgentLanguage.
        given resolveTimeout: Timeout = Timeout(2.seconds)

        // Compute filtered instruments based on user roles and custom role config.
        val allInstruments = deps.executionConfig.availableInstruments()
        // Without a configured filter, reasoning sees every available instrument; with one, the
        // list is narrowed by the user's roles and any custom role config.
        val filteredInstruments = deps.executionConfig.instrumentFilter match
          case Some(filter) =>
            filter.filterInstrumentInfo(allInstruments, userRoles, customRoleConfig)
          case None => allInstruments
        // copy gives a per-activity config whose supplier returns the filtered list, leaving
        // deps.executionConfig unchanged for other activities.
        val effectiveConfig = deps.executionConfig.copy(
          availableInstruments = () => filteredInstruments
        )

        context.log.info(
          "Pre-reasoning phases complete - starting LLM reasoning with {} instruments (filtered from {} based on roles: {})",
          filteredInstruments.size,
          allInstruments.size,
          userRoles.mkString(",")
        )

        // Update status to Streaming
        deps.store.setActivityStatus(activityId, ActivityStatus.Streaming)
        // If no context was stored, ctxJson is None; reasoning below falls back to an empty list
        // in the same case.
        val ctxJson = contextOpt.map(_.asJson.noSpaces)
        // Enrichment and context reach the connection before the Streaming status and before
        // reasoning starts.
        responseTarget ! PreReasoningNotification(
          activityId,
          conversationId,
          enrichmentOpt,
          ctxJson,
          contextOpt
        )
        responseTarget ! StatusNotification(
          activityId,
          conversationId,
          ActivityStatus.Streaming
        )

        // Start reasoning (async) via pipeToSelf.
        val ctx = contextOpt.getOrElse(List.empty)
        // The enrichment goes to reasoning on a copy of the activity; completion gets it with the
        // loops too.
        val enrichedActivity = activity.copy(enrichment = enrichmentOpt)
        // The conversation's public key is the lookup key for cached instructions and the display
        // name, and is also passed to reasoning.
        val publicKey = conv.publicKey
        // The two holders are handed to reasoning and read again in the failure branches. A failed
        // future carries only the exception, so usage and loops completed before the failure are
        // recovered from these holders.
        val reasoningUsageStatsHolder = ReasoningTypes.UsageStatsHolder()
        val reasoningExecutedLoopsHolder = ReasoningTypes.ExecutedLoopsHolder()

        // Fetch cached instructions from session manager if available
        val cachedInstructionsFut: Future[Option[String]] = deps.sessionManager match
          // Any reply other than GetInstructionsSuccess, or a failed or timed-out ask, becomes
          // None, so reasoning proceeds without cached instructions.
          case Some(sm) =>
            sm.ask[SessionManager.GetInstructionsResult](ref =>
              SessionManager.GetCachedInstructions(publicKey, ref)
            ).map {
              case SessionManager.GetInstructionsSuccess(instrs) => instrs
              case _ => None
            }.recover { case _ => None }
          case None => Future.successful(None)

        // Fetch display name from session manager
        val displayNameFut: Future[Option[String]] = deps.sessionManager match
          // map handles only the success reply, so any other reply fails the future with a
          // MatchError, and recover then turns it into None.
          case Some(sm) =>
            sm.ask[SessionManager.GetDisplayNameResult](ref =>
              SessionManager.GetDisplayName(publicKey, ref)
            ).map {
              case SessionManager.GetDisplayNameSuccess(name) => name
            }.recover { case _ => None }
          case None => Future.successful(None)

        // Fetch agent name from session manager
        val botNameFut: Future[Option[String]] = deps.sessionManager match
          // Same pattern as the display name: any non-success reply or ask failure yields None.
          case Some(sm) =>
            sm.ask[SessionManager.GetAgentNameResult](ref =>
              SessionManager.GetAgentName(ref)
            ).map {
              case SessionManager.GetAgentNameSuccess(name) => name
            }.recover { case _ => None }
          case None => Future.successful(None)

        // Resolve the agent's response language; only a language that differs from the
        // configured default is passed on to reasoning.
        val agentLangFut = AgentLanguageResolver.resolveAgentLanguage(
          publicKey, deps.sessionManager, deps.i18nService
        )(using context.system, context.executionContext, resolveTimeout)

        // All four futures were created above and already run concurrently; the for-comprehension
        // only waits for them in order before starting reasoning.
        val reasoningFut =
          for
            cachedInstructions <- cachedInstructionsFut
            displayName <- displayNameFut
            botName <- botNameFut
            agentLang <- agentLangFut
            // A resolved language equal to the configured default gives None, and any other
            // language gives Some of it.
            languageOverride = Option.when(agentLang != deps.i18nService.i18nConfig.defaultLanguage)(agentLang)
            // Reasoning receives the copy that carries the enrichment, the role-filtered config,
            // the context list and both holders.
            result <- ReasoningPhase.reasonActivity(
              enrichedActivity,
              responseTarget,
              deps.cognitionProvider,
              effectiveConfig,
              conv.sessionId,
              ctx,
              deps.signalManager,
              displayName,
              cachedInstructions,
              autonomous,
              Some(publicKey),
              deps.config.knowledgeRetriever,
              deps.config.nlpService,
              userRoles,
              botName,
              languageOverride,
              conv.source.map(_.channelType),
              personaPreamble,
              providerPreference,
              personaRiskCeiling,
              priority,
              conv.title,
              reasoningUsageStatsHolder,
              reasoningExecutedLoopsHolder
            )
          yield result

        // The cases are tried in order, so each specific exception is matched before the generic
        // case. The prefix added to the message records the failure category, which the Failed
        // handler decodes.
        context.pipeToSelf(reasoningFut) {
          case Success(result) =>
            ReasoningProtocol.ReasoningDone(
              result.response,
              result.reasoningLoops,
              result.usageStats,
              result.finalContext,
              result.truncated,
              result.finishReason
            )
          // A stop becomes Stopped rather than Failed, so it takes the stop path, which does not
          // increment the error metric.
          case Failure(e: ActivityStoppedException) =>
            ReasoningProtocol.Stopped(
              e.reason,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
          // For example, a RateLimitException with message m becomes "RATE_LIMIT:m", which the
          // Failed handler turns into ErrorCodes.RateLimitError with detail m.
          case Failure(e: RateLimitException) =>
            ReasoningProtocol.Failed(
              s"RATE_LIMIT:${e.getMessage}",
              None,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
          case Failure(e: LlmCallTimeoutException) =>
            ReasoningProtocol.Failed(
              s"TIMEOUT:${e.getMessage}",
              None,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
          case Failure(e: CircuitBreakerOpenException) =>
            ReasoningProtocol.Failed(
              s"CIRCUIT_BREAKER:${e.getMessage}",
              None,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
          case Failure(e: ProviderException) =>
            ReasoningProtocol.Failed(
              s"PROVIDERS_EXHAUSTED:${e.getMessage}",
              None,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
          // Only HTTP statuses that the classifier marks as configuration errors get LLM_CONFIG.
          // Other LlmServerExceptions fall to the generic case below.
          case Failure(e: LlmServerException) if RetryPolicy.isPermanentClientError(e.statusCode) =>
            ReasoningProtocol.Failed(
              s"LLM_CONFIG:${e.getMessage}",
              None,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
          case Failure(e: StreamTruncatedException) =>
            ReasoningProtocol.Failed(
              s"RESPONSE_TRUNCATED:${e.getMessage}",
              None,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
          // getMessage can be null, so the exception's toString is used instead. With no prefix,
          // the Failed handler reports this as PROCESSING_ERROR.
          case Failure(e) =>
            ReasoningProtocol.Failed(
              Option(e.getMessage).getOrElse(e.toString),
              None,
              capturedLostUsage(reasoningUsageStatsHolder),
              reasoningExecutedLoopsHolder.getLoops
            )
        }

        // The state is unchanged while reasoning runs; Stop and Cue messages can still arrive and
        // are handled meanwhile.
        Behaviors.same

      // Phase: Reasoning → reasoning complete
      case ReasoningProtocol.ReasoningDone(response, reasoningLoops, usageStats, finalContext, truncated, finishReason) =>
        // The action count sums executed actions over all loops; for example, 2 loops with 3 and 1
        // actions log loops=2 and actionsExecuted=4.
        val loopCount = reasoningLoops.size
        val actionsCount = reasoningLoops.flatMap(_.executedActions).size
        context.log.info(
          "Activity completed - responseLength={}, loops={}, actionsExecuted={}",
          response.length,
          loopCount,
          actionsCount
        )

        // Signal, cue and attachment state is cleared before the completion handler runs.
        recordCompletion(activityId, conversationId, conv.title, deps)

        // The completion handler gets a copy of the activity carrying both the enrichment and the
        // reasoning loops, along with the response target for delivery.
        ActivityCompletionHandler.completeActivity(
          CompletionData(
            activity.copy(enrichment = enrichmentOpt, reasoningLoops = reasoningLoops),
            conv,
            response,
            reasoningLoops,
            usageStats,
            finalContext,
            truncated,
            finishReason
          ),
          responseTarget,
          deps,
          userRoles,
          customRoleConfig
        )

        // The parent is told the child is done after the completion handler call returns, and then
        // the actor stops.
        parentRef ! ChildDone(activityId)
        Behaviors.stopped

      // Phase: Reasoning → reasoning failed
      case ReasoningProtocol.Failed(error, partial, lostUsage, completedLoops) =>
        // Classify error severity — configuration-class failures are logged at WARN instead of ERROR.
        if error.startsWith("LLM_CONFIG:") then
          // Configuration-class failures log only the detail, without the prefix; every other
          // failure logs the full prefixed string at ERROR.
          val detail = error.stripPrefix("LLM_CONFIG:")
          context.log.warn("Activity failed: {}", detail)
          context.log.debug("Activity failure classified as configuration-class LLM error - downgraded to WARN: {}", detail)
        else
          context.log.error("Activity failed: {}", error)

        // Cleanup runs on the failure path exactly as on success.
        recordCompletion(activityId, conversationId, conv.title, deps)

        // With no partial response, an empty string is stored as the activity's result.
        deps.store.completeActivity(activityId, partial.getOrElse(""), ActivityStatus.Failed)
        // The conversation goes back to Idle so it is no longer shown as busy.
        deps.store.setConversationStatus(conversationId, ConversationStatus.Idle)
        recordLostUsage(activityId, conv, lostUsage, completedLoops, deps)
        HeftyMetrics.activityErrors.add(1, HeftyMetrics.activityAttributes(conversationId, "failed"))
        // Each prefix is stripped before it reaches the client. PROVIDERS_EXHAUSTED and LLM_CONFIG
        // both map to ErrorInfo.llmError, and any unprefixed message maps to PROCESSING_ERROR with
        // the full text.
        val code = if (error.startsWith("RATE_LIMIT:")) ErrorInfo(ErrorCodes.RateLimitError, error.stripPrefix("RATE_LIMIT:"))
        else if (error.startsWith("TIMEOUT:")) ErrorInfo(ErrorCodes.TimeoutError, error.stripPrefix("TIMEOUT:"))
        else if (error.startsWith("CIRCUIT_BREAKER:")) ErrorInfo(ErrorCodes.CircuitBreakerOpen, error.stripPrefix("CIRCUIT_BREAKER:"))
        else if (error.startsWith("PROVIDERS_EXHAUSTED:")) ErrorInfo.llmError(error.stripPrefix("PROVIDERS_EXHAUSTED:"))
        else if (error.startsWith("LLM_CONFIG:")) ErrorInfo.llmError(error.stripPrefix("LLM_CONFIG:"))
        else if (error.startsWith("RESPONSE_TRUNCATED:")) ErrorInfo(ErrorCodes.ResponseTruncated, error.stripPrefix("RESPONSE_TRUNCATED:"))
        else ErrorInfo("PROCESSING_ERROR", error)
        // The encoded error event carries the decoded ErrorInfo and any partial response.
        responseTarget ! ErrorEventEncoder.create(activityId, conversationId, ActivityStatus.Failed, partial = partial, error = code)

        // ChildDone is sent on failure too, so the parent is notified on every ending.
        parentRef ! ChildDone(activityId)
        Behaviors.stopped

      // Phase: Reasoning → operator-initiated stop
      case ReasoningProtocol.Stopped(reason, lostUsage, completedLoops) =>
        // Operator stops are logged at INFO rather than treated as errors.
        context.log.info("Activity stopped: {}", reason)

        recordCompletion(activityId, conversationId, conv.title, deps)

        // The store records a stopped activity with Failed status and an empty response; the
        // client tells it apart from a failure by the StoppedNotification below.
        deps.store.completeActivity(activityId, "", ActivityStatus.Failed)
        deps.store.setConversationStatus(conversationId, ConversationStatus.Idle)
        recordLostUsage(activityId, conv, lostUsage, completedLoops, deps)
        // After a Stop with an override, responseTarget here is the override target.
        responseTarget ! StoppedNotification.create(activityId, conversationId, reason)

        parentRef ! ChildDone(activityId)
        Behaviors.stopped
    }

  /** Usage captured by the reasoning loop, if it holds any lost usage. */
  private def capturedLostUsage(holder: ReasoningTypes.UsageStatsHolder): Option[UsageStats] =
    // The holder's usage, moved into the lost counters, is returned only if hasLostCalls says it contains something.
    // Otherwise this gives None.
    val usage = holder.ref.get().mergeLost
    // Option.when returns the merged usage only if hasLostCalls is true; otherwise the Stopped or
    // Failed step carries None.
    Option.when(usage.hasLostCalls)(usage)

  /** Shared cleanup on activity completion: clears signal state, drains pending cues and
    * clears attachment metadata of the activity's artifacts.
    *
    * @param activityId activity whose signal, cue and attachment state is cleared
    */
  private def recordCompletion(
    activityId: String,
    conversationId: String,
    conversationTitle: String,
    deps: Deps
  ): Unit =
    // The signal state registered in startActivity and any stop waiters for this activity are
    // removed.
    deps.signalManager.signals.remove(activityId)
    deps.signalManager.stopWaiters.remove(activityId)
    // Cues still pending are drained; the drained values are not used here.
    deps.signalManager.drainPendingCues(activityId)
    // When no data directory is configured, no artifact metadata is touched.
    deps.executionConfig.dataDir.foreach { dir =>
      val conversationDir = ConversationDirectories.conversationPath(dir, conversationTitle, conversationId)
      // The record is built from the conversation directory, the activity id and the external base
      // URL, and only its attachment metadata is cleared.
      ArtifactPaths.createRecord(conversationDir, activityId, deps.executionConfig.externalBaseUrl).attachmentMeta.clear()
    }

  /** Accumulate partial usage for interrupted activities.
    *
    * @param activityId       activity that was interrupted
    * @param conv             conversation for user-level usage aggregation
    * @param lostUsage        partial usage before interruption (if any)
    * @param completedLoops   reasoning loops completed before interruption
    * @param deps             processor dependencies
    */
  private def recordLostUsage(
    activityId: String,
    conv: Conversation,
    lostUsage: Option[UsageStats],
    completedLoops: List[ReasoningLoop],
    deps: Deps
  ): Unit =
    // Nothing is written when there is neither lost usage nor any completed loop.
    if lostUsage.isDefined || completedLoops.nonEmpty then
      logger.debug(
        "Recording lost usage for failed/stopped activity {} - loops={}, lostPromptEvalCount={}, lostEvalCount={}, lostLlmCallCount={}",
        activityId,
        completedLoops.size,
        lostUsage.map(_.lostPromptEvalCount).getOrElse(0),
        lostUsage.map(_.lostEvalCount).getOrElse(0),
        lostUsage.map(_.lostLlmCallCount).getOrElse(0)
      )
      // Persist the lost usage together with the completed loops
      deps.store.appendLostUsage(
        activityId,
        completedLoops,
        lostUsage
      )
      // Completed loops alone are only appended to the activity. Conversation usage and the
      // user-level total are updated only when lost usage exists.
      lostUsage.foreach { usage =>
        deps.store.updateUsageStats(conv.id, usage)
        deps.sessionManager.foreach(_ ! SessionManager.AddUserUsageStats(conv.publicKey, usage, false))
      }
    else
      // Logged at DEBUG, so an interruption before any LLM call leaves no usage record.
      logger.debug("No usage accumulated before activity {} failed/stopped - nothing to record as lost", activityId)
