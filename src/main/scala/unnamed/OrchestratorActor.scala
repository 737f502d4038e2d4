/*
 * Drives one initiative through its phases as a Pekko typed actor. On Start it resolves the
 * owner's roles, then the agent language, then the conversation, each step ending in a message to
 * itself; only then does a phase begin. A phase gets a plan, either decomposed by the model or
 * restored from storage, runs activities one at a time in the conversation, asks the model after
 * each activity what to do next, verifies the phase goal and synthesizes an outcome. After the
 * last phase, an outcome for the whole initiative is summed up. All state travels in the immutable
 * OrchestratorState passed to running, except the modelCallPending flag; model answers and actor
 * replies return as OrchestratorMessages.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import hefty.core.session.SessionManager
import io.circe.Decoder
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.util.Timeout
import unnamed.ConversationProtocol.ConversationCommand
import unnamed.OrchestratorEvents.*

import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Runs one initiative, phase by phase. For each phase it asks the model for a plan, runs the
 * plan's work as activities in the initiative's conversation, lets the model choose the next
 * step after every activity, verifies the phase goal and sums up the outcome. Activities, phase
 * state and the final outcome are reported to the initiative manager that spawned it.
 */
object OrchestratorActor extends LazyLogging:

  /**
   * Timer keys. Pekko keeps one timer per key, so starting a timer under a key replaces the
   * earlier one, and cancel(key) stops only that timer: the activity timeout, the repeating
   * progress check and the delayed decision retry never interfere.
   */
  private case object ActivityTimeoutKey
  private case object ProgressCheckKey
  private case object RetryDecisionKey

  /** Room for a whole plan or a set of adapted steps in one answer. */
  private val ControlAnswerMaxTokens = 4000

  /** Builds the orchestrator's environment from the initiative manager's configuration. */
  def apply(
    initiativeManager: ActorRef[InitiativeActor.Command],
    config: InitiativeActor.ManagerConfig,
    cognitionProvider: CognitionProvider,
    conversationManager: ActorRef[ConversationCommand]
  ): Behavior[OrchestratorMessage] =
    // withTimers sits inside setup, so the timer scheduler that OrchestratorEnv shares with the
    // class belongs to this actor and stops with it.
    Behaviors.setup { context =>
      Behaviors.withTimers { timers =>
        val env = OrchestratorEnv(
          initiativeManager = initiativeManager,
          conversationManager = conversationManager,
          sessionManager = config.sessionManager,
          cognitionProvider = cognitionProvider,
          conversationStore = config.conversationStore,
          instruments = config.instruments,
          keywordCatalog = config.keywordCatalog,
          config = config.orchestratorConfig,
          dataDir = config.dataDir,
          timers = timers,
          sseEventBus = config.sseEventBus,
          personaStore = config.personaStore,
          knowledgeStore = config.knowledgeStore,
          i18nService = config.i18nService
        )
        // One class instance per actor: its mutable modelCallPending flag and the behaviours
        // returned from idle and running all belong to the same actor.
        new OrchestratorActor(context, env).idle
      }
    }

/**
 * Holds the behaviours and the helpers that build messages. Every method runs on the actor's own
 * thread. Results of asks and futures come back only as messages to context.self, so the state in
 * running is never touched from another thread.
 */
private class OrchestratorActor(context: ActorContext[OrchestratorMessage], env: OrchestratorEnv) extends LazyLogging:
  import OrchestratorActor.*

  /**
   * The actor's dispatcher runs the Future transformation in askModel; only the finished answer
   * re-enters the actor, through pipeToSelf.
   */
  private given ExecutionContext = context.executionContext
  /**
   * Ask timeout for the session and conversation managers and for the agent-language lookup; an
   * ask that passes it arrives as a Failure and takes the fallback branch of that ask.
   */
  private given Timeout = Timeout(30.seconds)
  private val cfg = env.config

  /** Whether a model call is under way; a resume then leaves the next step to its answer. */
  private var modelCallPending = false

  /** Waits for the initiative to run. */
  def idle: Behavior[OrchestratorMessage] =
    Behaviors.receiveMessage {
      // Start sets up the state but dispatches no work. The first phase opens only after roles,
      // language and conversation have resolved, in that order.
      case Start(initiative) =>
        // Phases already finished (a resumed or restarted run) are skipped, and their outcomes
        // stay available to the later phases.
        val firstOpen = initiative.phases.indexWhere(p =>
          p.status != InitiativePhaseStatus.Completed && p.status != InitiativePhaseStatus.Skipped)
        // When no phase is still open, the index becomes phases.size, and later startPhase goes
        // straight to finishInitiative. Example: statuses [Completed, Skipped, Pending] give index
        // 2; three Completed phases give 3.
        val phaseIndex = if firstOpen < 0 then initiative.phases.size else firstOpen
        // Each finished phase before the start index adds a record only when it stored an outcome,
        // and the record keeps the phase's original index, so the numbering in later prompts
        // matches the initiative's phases.
        val pastOutcomes = initiative.phases.zipWithIndex.take(phaseIndex).flatMap { case (phase, index) =>
          phase.outcome.map(o => PhaseOutcomeRecord(index, phase.goal, statusName(o.status), o.summary, o.achievements))
        }
        val state = OrchestratorState(
          initiative = initiative,
          plan = None,
          remainingSteps = Nil,
          completedActivities = Nil,
          consecutiveFailures = 0,
          isPaused = false,
          systemPrompt = "",
          agentLanguage = env.i18nService.i18nConfig.defaultLanguage,
          currentActivityDescription = "",
          currentPhaseIndex = phaseIndex,
          personaPreamble = None,
          personaProviderPreference = None,
          personaAllowedRiskLevel = None,
          knowledgeIds = initiative.knowledgeIds,
          ownerPriority = initiative.priority,
          decompositionAttempts = 0,
          currentStepId = None,
          controlHistory = Nil,
          phaseOutcomeHistory = pastOutcomes,
          decisionWindowStart = 0,
          noProgressStreak = 0,
          lastProgressSnapshot = None,
          replansSinceStall = 0
        )
        // Phases are counted from 1 in logs and prompts, while currentPhaseIndex counts from 0.
        logger.info("Orchestrating initiative {} from phase {} of {}", initiative.id, phaseIndex + 1, initiative.phases.size)
        // The progress check repeats until complete or CancelledCleanup calls cancelAll;
        // CheckProgress reports only when the snapshot has changed.
        env.timers.startTimerWithFixedDelay(ProgressCheckKey, CheckProgress, cfg.progressCheckIntervalSeconds.seconds)
        // The first link of the setup chain: its answer, UserRolesResolved, starts the language
        // lookup, whose answer opens the conversation.
        resolveUserRoles(initiative)
        running(state)
      // Before Start nothing is running and no timer exists, so stopping right away leaves nothing
      // behind.
      case Cancel(reason) =>
        logger.info("Orchestrator cancelled before start: {}", reason)
        Behaviors.stopped
      case other =>
        logger.debug("Orchestrator not started yet, ignoring {}", other)
        Behaviors.same
    }

  /**
   * Every message that carries a model answer clears modelCallPending before handle runs, so a
   * handler that calls askModel again sets the flag anew. The six types listed are exactly those
   * the askModel callbacks in this class produce.
   */
  private def running(state: OrchestratorState): Behavior[OrchestratorMessage] =
    Behaviors.receiveMessage { message =>
      message match
        case _: PlanDecomposed | _: PlanDecompositionFailed | _: NextActionDecided | _: NextActionDecisionFailed |
            _: GoalVerified | _: OutcomeSynthesized =>
          modelCallPending = false
        case _ => ()
      handle(state, message)
    }

  private def handle(state: OrchestratorState, message: OrchestratorMessage): Behavior[OrchestratorMessage] =
    message match
      // ── Control ──
      case Pause(reason) =>
        logger.info("Pausing initiative {}: {}", state.initiative.id, reason)
        running(state.copy(isPaused = true))

      case Resume() if !state.isPaused =>
        logger.debug("Initiative {} is not paused", state.initiative.id)
        Behaviors.same

      case Resume() =>
        logger.info("Resuming initiative {}", state.initiative.id)
        // A decision retry waiting on its timer is dropped, since continueAfterResume or the
        // pending model answer will ask for the next step itself.
        env.timers.cancel(RetryDecisionKey)
        // A resume after a no-progress pause gives the work a fresh stall count.
        val resumed = state.copy(isPaused = false, noProgressStreak = 0, replansSinceStall = 0)
        // While a model call is pending, its answer arrives to an unpaused state and leads on by
        // itself; asking again here would start a second, competing decision.
        if modelCallPending then running(resumed) else continueAfterResume(resumed)

      case Cancel(reason) =>
        logger.info("Cancelling initiative {}: {}", state.initiative.id, reason)
        // Only an activity whose id is already known from ChatStarted can be stopped; one still
        // starting is left to end unheard once the actor has stopped.
        stopActiveActivity(state)
        // Cleanup goes through the mailbox, so messages already queued are handled first, against
        // the paused state.
        context.self ! CancelledCleanup
        // Paused so that nothing new is started before the cleanup runs.
        running(state.copy(isPaused = true))

      case CancelledCleanup =>
        env.timers.cancelAll()
        Behaviors.stopped

      // ── Setup ──
      case UserRolesResolved(roles, customRoleConfig, ownerPriority) =>
        // The roles and custom role config stored here go with every activity and model call, as
        // userRoles and capabilities.
        val resolved = state.copy(userRoles = roles, customRoleConfig = customRoleConfig, ownerPriority = ownerPriority)
        if !FeatureRegistry.isFeatureAllowed(roles, customRoleConfig, "initiatives") then
          logger.warn("Initiatives are disabled for the owner of initiative {}", state.initiative.id)
          // The feature gate ends the initiative as Failed before any language, conversation or
          // model work is started.
          complete(resolved, InitiativeOutcome(OutcomeStatus.Failed, "Initiatives are disabled for this user", Nil, Nil, Nil))
        else
          // The language lookup runs only for an owner who may run initiatives; its answer opens
          // the conversation.
          resolveAgentLanguage(state.initiative)
          running(resolved)

      case AgentLanguageResolved(initiative, language) =>
        openConversation(initiative)
        running(state.copy(agentLanguage = language))

      case ConversationCreated(conversationId, initiative) =>
        if !initiative.conversationId.contains(conversationId) then
          // The initiative manager hears of the id only when it differs from the stored one, that
          // is, for a newly created conversation.
          env.initiativeManager ! InitiativeActor.UpdateConversationId(initiative.id, conversationId)
        val withConversation = state.copy(conversationId = conversationId)
        // With a pause during setup, Resume picks up here: continueAfterResume now sees a
        // conversation id and falls through to startPhase.
        if withConversation.isPaused then running(withConversation) else startPhase(withConversation)

      case ConversationCreateFailed(error, initiative) =>
        logger.error("Cannot create the conversation of initiative {}: {}", initiative.id, error)
        // Without a conversation no activity can run, so the whole initiative ends as Failed.
        complete(state, InitiativeOutcome(OutcomeStatus.Failed, s"Could not create the initiative's conversation: $error", Nil, List(error), Nil))

      // ── Planning ──
      case PlanDecomposed(plan, userTurn, assistantTurn) =>
        logger.info("Planned phase {} of initiative {}: {} step(s)", state.currentPhaseIndex + 1, state.initiative.id, plan.steps.size)
        // Every planned step starts as Pending, replacing the status map of any earlier plan, and
        // the attempt count is reset for the next phase or replan.
        val planned = state.copy(
          plan = Some(plan),
          remainingSteps = plan.steps,
          resolvedSteps = plan.steps.map(_.id -> PlanStepStatus.Pending).toMap,
          decompositionAttempts = 0,
          controlHistory = appendTurns(state.controlHistory, userTurn, assistantTurn)
        )
        // The initiative manager gets the plan and progress at once, before the first activity is
        // dispatched.
        reportPlan(planned)
        if planned.isPaused then running(planned) else dispatchPlanned(planned)

      case PlanDecompositionFailed(error, userTurn, failedAssistantTurn) =>
        val attempts = state.decompositionAttempts + 1
        logger.warn("Plan decomposition failed for initiative {} (attempt {}): {}", state.initiative.id, attempts, error)
        logger.debug("Unparsed plan answer: {}", failedAssistantTurn)
        val counted = state.copy(decompositionAttempts = attempts)
        // Attempts run from 1. With maxDecompositionRetries = 2, the first and second failures
        // each ask again and the third falls back to a plan-less phase, which makes three model
        // calls in all.
        if attempts <= cfg.maxDecompositionRetries then
          decompose(counted)
          running(counted)
        else
          // Without a plan the phase goal itself is the first task, and the decisions lead on.
          logger.warn("Running phase {} of initiative {} without a plan", state.currentPhaseIndex + 1, state.initiative.id)
          if counted.isPaused then running(counted) else dispatchActivity(counted, currentPhase(counted).goal, Nil, None)

      // ── Activities ──
      case ChatStarted(activityId, description) =>
        // Every accepted chat is registered as an activity of the current step and phase, even one
        // that has already ended; with no step, the step id is empty.
        env.initiativeManager ! InitiativeActor.AddActivity(
          state.initiative.id,
          InitiativeStepActivity(activityId, state.currentStepId.getOrElse(""), description,
            state.countCompletedActivities, Some(currentPhase(state).id))
        )
        // The activity may already have ended; only a running one gets the timeout.
        if state.currentActivityDescription.nonEmpty && state.activeActivityId.isEmpty then
          env.timers.startSingleTimer(ActivityTimeoutKey, ActivityTimeout(), cfg.activityTimeoutMinutes.minutes)
          running(state.copy(activeActivityId = Some(activityId)))
        else Behaviors.same

      case ChatStartFailed(error) =>
        logger.warn("Could not start an activity for initiative {}: {}", state.initiative.id, error)
        // ChatStartFailed arrives before ChatStarted, so no activity id is known yet, and the
        // failure is recorded under an empty id.
        activityDone(state, state.activeActivityId.getOrElse(""), success = false, s"Activity could not start: $error")

      // awaits also accepts an end that overtakes ChatStarted: while activeActivityId is still
      // None, any id matches.
      case ActivityCompleted(activityId, success, result) if awaits(state, activityId) =>
        activityDone(state, activityId, success, result)

      case ActivityFailed(activityId, error) if awaits(state, activityId) =>
        activityDone(state, activityId, success = false, error)

      // The guard drops a timeout that fires after the activity has already ended and cleared its
      // description.
      case ActivityTimeout() if state.currentActivityDescription.nonEmpty =>
        logger.warn("Activity of initiative {} timed out after {} minute(s)", state.initiative.id, cfg.activityTimeoutMinutes)
        // The stop comes first, so the conversation manager ends the chat; the notifier that would
        // report that stop is itself stopped in activityDone.
        stopActiveActivity(state)
        activityDone(state, state.activeActivityId.getOrElse(""), success = false,
          s"Activity timed out after ${cfg.activityTimeoutMinutes} minute(s)")

      case _: ActivityCompleted | _: ActivityFailed | _: ActivityTimeout =>
        // The outcome of an activity that was already given up on (timed out or stopped).
        Behaviors.same

      // ── Decisions ──
      case NextActionDecided(decision, userTurn, assistantTurn) =>
        // The exchange enters the control history before the decision is applied, so a replan or
        // the next decision sees it.
        decided(state.copy(controlHistory = appendTurns(state.controlHistory, userTurn, assistantTurn)), decision)

      case NextActionDecisionFailed(error, retryAttempt) =>
        logger.warn("Next-action decision failed for initiative {} (attempt {}): {}", state.initiative.id, retryAttempt + 1, error)
        // Retries wait base × 2^attempt milliseconds. Example with base 1000 and
        // maxConsecutiveFailures 3: attempt 0 fails and attempt 1 follows after 1000 ms; attempt 1
        // fails and attempt 2 follows after 2000 ms; when attempt 2 fails, 3 < 3 is false and the
        // goal check takes over.
        if retryAttempt + 1 < cfg.maxConsecutiveFailures then
          // 1L makes the shift a Long, so the product is computed in Long.
          val delay = (cfg.nextActionRetryBaseMs * (1L << retryAttempt)).millis
          env.timers.startSingleTimer(RetryDecisionKey, RetryNextActionDecision(retryAttempt + 1), delay)
          Behaviors.same
        else
          // The model cannot steer any more; judge the phase by what was done.
          verifyGoal(state)
          Behaviors.same

      case RetryNextActionDecision(attempt) =>
        // A retry that fires while paused is dropped; Resume asks afresh with attempt 0 through
        // continueAfterResume.
        if !state.isPaused then requestNextAction(state, attempt)
        Behaviors.same

      case GoalVerified(verification, userTurn, assistantTurn) =>
        val verified = state.copy(controlHistory = appendTurns(state.controlHistory, userTurn, assistantTurn))
        logger.info("Goal of phase {} of initiative {} achieved={} (confidence {})",
          state.currentPhaseIndex + 1, state.initiative.id, verification.goalAchieved, verification.confidence)
        // A recovery activity runs only when the goal was missed, the verifier says recovery is
        // possible and the activity budget is not used up; otherwise the phase is summed up as it
        // stands.
        if !verification.goalAchieved && verification.canRecover && state.countCompletedActivities < cfg.maxTotalActivities then
          // Without a hint the gaps become the prompt, one per line; with no gaps either, the
          // prompt is empty, and dispatchActivity replaces it with the phase goal.
          val hint = verification.recoveryHint.getOrElse(verification.gaps.mkString("\n"))
          // The recovery keeps the current step id, so its activity is counted under the step that
          // was running.
          if verified.isPaused then running(verified) else dispatchActivity(verified, hint, Nil, verified.currentStepId)
        else
          synthesizeOutcome(verified)
          running(verified)

      case OutcomeSynthesized(outcome, userTurn, assistantTurn) =>
        val result = toInitiativeOutcome(outcome)
        // An index at or past the last phase marks the initiative-wide summary from
        // finishInitiative, so this outcome ends the initiative; any other index is a phase
        // outcome.
        if state.currentPhaseIndex >= state.initiative.phases.size then
          complete(state, result)
        else
          // The phase is closed through a message to self, so its bookkeeping runs in
          // PhaseCompleted after this message is done.
          context.self ! PhaseCompleted(state.currentPhaseIndex, result)
          running(state.copy(controlHistory = appendTurns(state.controlHistory, userTurn, assistantTurn)))

      // ── Phases ──
      case PhaseCompleted(phaseIndex, outcome) =>
        // phaseIndex always comes from a phase that was running, so it lies within phases.
        val phase = state.initiative.phases(phaseIndex)
        val failed = outcome.status == OutcomeStatus.Failed
        // The final phase state carries the last plan with step statuses and the last progress
        // figures, next to the outcome.
        env.initiativeManager ! InitiativeActor.UpdatePhaseState(
          state.initiative.id,
          phaseIndex,
          Some(if failed then InitiativePhaseStatus.Failed else InitiativePhaseStatus.Completed),
          Some(outcome),
          state.plan.map(toInitiativePlan(_, state.resolvedSteps)),
          Some(progressOf(state))
        )
        // The record feeds the system prompts of later phases and the fallback summary in
        // finishInitiative.
        val recorded = state.copy(phaseOutcomeHistory =
          state.phaseOutcomeHistory :+ PhaseOutcomeRecord(phaseIndex, phase.goal, statusName(outcome.status), outcome.summary, outcome.achievements))
        val next = phaseIndex + 1
        if failed || next >= state.initiative.phases.size then
          // A failed phase ends the initiative: the later phases build on it.
          (next until state.initiative.phases.size).foreach { skipped =>
            env.initiativeManager ! InitiativeActor.UpdatePhaseState(
              state.initiative.id, skipped, Some(InitiativePhaseStatus.Skipped), None, None, None)
          }
          // finish decides between the phase's own outcome and a summary over all phases.
          finish(recorded, outcome)
        else
          // The next phase starts through a message to self, after this phase's state has been
          // recorded.
          context.self ! PhaseTransitionReady(next)
          running(recorded)

      case PhaseTransitionReady(phaseIndex) =>
        // freshPhase keeps isPaused, so a pause that came during this phase still holds the next
        // one back.
        val next = freshPhase(state, phaseIndex)
        if next.isPaused then running(next) else startPhase(next)

      // ── Progress ──
      case CheckProgress =>
        val progress = progressOf(state)
        // The snapshot holds completed steps, succeeded activities and percentage; a change in any
        // of them triggers a report.
        val snapshot = ProgressSnapshot(progress.completedSteps, state.countSucceededActivities, progress.percentage)
        // Once finishInitiative has moved the index past the last phase, no progress is sent,
        // since no phase is running.
        if state.currentPhaseIndex < state.initiative.phases.size && !state.lastProgressSnapshot.contains(snapshot) then
          env.initiativeManager ! InitiativeActor.UpdatePhaseState(
            state.initiative.id, state.currentPhaseIndex, None, None, None, Some(progress))
          running(state.copy(lastProgressSnapshot = Some(snapshot)))
        else Behaviors.same

      case Start(_) =>
        // A second Start never restarts the run.
        logger.debug("Initiative {} is already being orchestrated", state.initiative.id)
        Behaviors.same

  // ── Setup steps ────────────────────────────────────────────────────────────

  private def resolveUserRoles(initiative: Initiative): Unit =
    env.sessionManager match
      case Some(sessionManager) =>
        // The owner is looked up by public key; the session manager's priority becomes
        // ownerPriority, which computeEffectivePriority uses for activities.
        context.ask(
          sessionManager,
          (replyTo: ActorRef[SessionManager.GetUserRolesResult]) => SessionManager.GetUserRoles(initiative.publicKey, replyTo)
        ) {
          case Success(SessionManager.GetUserRolesSuccess(roles, customRoleConfig, priority)) =>
            UserRolesResolved(roles, customRoleConfig, priority)
          // An error reply, an unexpected reply or a timeout all go on with an empty role set,
          // which then meets the feature gate.
          case other =>
            logger.warn("Could not resolve the roles of the owner of initiative {}: {}", initiative.id, other)
            // Only the roles are given; the other fields take their defaults.
            UserRolesResolved(Set.empty)
        }
      case None =>
        context.self ! UserRolesResolved(Set.empty)

  private def resolveAgentLanguage(initiative: Initiative): Unit =
    env.sessionManager match
      case Some(sessionManager) =>
        // The resolver runs outside the actor, on its system and dispatcher; its result enters the
        // actor only through pipeToSelf.
        val language = AgentLanguageResolver.resolveAgentLanguage(initiative.publicKey, sessionManager, env.i18nService)(
          using context.system, context.executionContext, summon[Timeout])
        context.pipeToSelf(language) {
          case Success(lang) => AgentLanguageResolved(initiative, lang)
          // A failed lookup falls back to the configured default language, so the setup chain
          // never stops here.
          case Failure(_)    => AgentLanguageResolved(initiative, env.i18nService.i18nConfig.defaultLanguage)
        }
      case None =>
        context.self ! AgentLanguageResolved(initiative, env.i18nService.i18nConfig.defaultLanguage)

  /** Reuses the initiative's conversation while it still exists, else asks for a new one. */
  private def openConversation(initiative: Initiative): Unit =
    // With no conversation store, the stored id is reused without a check, since forall on None is
    // true; with a store, a missing conversation or a lookup error leads to a new one.
    val existing = initiative.conversationId.filter { id =>
      env.conversationStore.forall(_.findConversation(id).toOption.flatten.isDefined)
    }
    existing match
      case Some(id) =>
        // A reused conversation takes the same path as a new one, through ConversationCreated.
        context.self ! ConversationCreated(id, initiative)
      case None =>
        context.ask(
          env.conversationManager,
          (replyTo: ActorRef[ConversationProtocol.CreateConversationResult]) =>
            ConversationProtocol.CreateConversation(sessionIdOf(initiative), initiative.publicKey,
              ConversationCreateRequest(Some(initiative.title)), replyTo)
        ) {
          case Success(ConversationProtocol.CreateConversationSuccess(response)) =>
            ConversationCreated(response.conversationId, initiative)
          case Success(ConversationProtocol.CreateConversationStoreFailure(error)) =>
            ConversationCreateFailed(error.message, initiative)
          case Failure(e) =>
            ConversationCreateFailed(e.getMessage, initiative)
        }

  // ── Phase steps ────────────────────────────────────────────────────────────

  private def currentPhase(state: OrchestratorState): InitiativePhase =
    // Requires currentPhaseIndex < phases.size; startPhase and continueAfterResume check for the
    // end before anything that reaches this.
    state.initiative.phases(state.currentPhaseIndex)

  /** The state at the start of a phase: its persona, knowledge and prompt, no plan or history. */
  private def freshPhase(state: OrchestratorState, phaseIndex: Int): OrchestratorState =
    // completedActivities is kept across phases, so it still counts toward maxTotalActivities and
    // still feeds the last-activity summary in decisions. decisionWindowStart moves to its end, so
    // the no-progress window and phase figures see only this phase.
    state.copy(
      currentPhaseIndex = phaseIndex,
      plan = None,
      remainingSteps = Nil,
      resolvedSteps = Map.empty,
      currentStepId = None,
      consecutiveFailures = 0,
      decompositionAttempts = 0,
      phaseActivityLog = Nil,
      controlHistory = Nil,
      decisionWindowStart = state.completedActivities.size,
      noProgressStreak = 0,
      replansSinceStall = 0,
      lastReplanReasoning = None,
      lastProgressSnapshot = None
    )

  /** Opens the current phase: persona and prompt, stored plan or a new one, first activity. */
  private def startPhase(state: OrchestratorState): Behavior[OrchestratorMessage] =
    // A resume or restart after the last phase lands here and goes straight to the initiative
    // summary.
    if state.currentPhaseIndex >= state.initiative.phases.size then
      finishInitiative(state)
    else
      val phase = currentPhase(state)
      val initiativePersona = state.initiative.personaId.flatMap(findPersona)
      // The phase's own persona is loaded only when it differs from the initiative's. It wins over
      // the initiative's for preamble, provider and risk level, while both preambles go into the
      // phase preamble.
      val phasePersona = phase.personaId.filterNot(state.initiative.personaId.contains).flatMap(findPersona)
      val persona = phasePersona.orElse(initiativePersona)
      val preamble = InitiativePromptBuilder.renderPhasePreamble(
        state.currentPhaseIndex + 1,
        state.initiative.phases.size,
        phase.goal,
        initiativePersona.map(_.systemPromptPreamble),
        phasePersona.map(_.systemPromptPreamble),
        Some(state.agentLanguage)
      )
      // Outcomes of the earlier phases follow the preamble in the system prompt, separated by
      // blank lines, so the model builds on them.
      val earlierPhases = state.phaseOutcomeHistory.map(renderOutcomeRecord(state, _))
      // A plan stored with the phase (a resumed run) is taken up where it stopped.
      val storedPlan = phase.plan.map { plan =>
        // Restored steps keep their ids, descriptions and activity descriptions but no
        // dependencies, so dispatchPlanned takes them in stored order.
        DecomposedPlan(
          plan.description,
          plan.steps.map(s => DecomposedStep(s.id, s.description, s.activities.map(PlannedActivity(_)), Nil)),
          "",
          Nil
        )
      }
      // Stored statuses seed resolvedSteps. Example: s1 Completed, s2 InProgress and s3 Pending
      // leave s2 and s3 to run, and s1 counts as done for progress.
      val storedStatus = phase.plan.toList.flatMap(_.steps.map(s => s.id -> s.status)).toMap
      val started = state.copy(
        systemPrompt = (preamble :: earlierPhases).mkString("\n\n"),
        personaPreamble = persona.map(_.systemPromptPreamble),
        personaProviderPreference = persona.flatMap(_.providerPreference),
        personaAllowedRiskLevel = persona.flatMap(_.allowedRiskLevel),
        knowledgeIds = (state.initiative.knowledgeIds ++ phase.knowledgeIds).distinct,
        plan = storedPlan,
        remainingSteps = storedPlan.toList.flatMap(_.steps).filterNot(s =>
          storedStatus.get(s.id).exists(st => st == PlanStepStatus.Completed || st == PlanStepStatus.Skipped)),
        resolvedSteps = storedStatus
      )
      // The phase is marked InProgress before its first activity or plan request.
      env.initiativeManager ! InitiativeActor.UpdatePhaseState(
        state.initiative.id, state.currentPhaseIndex, Some(InitiativePhaseStatus.InProgress), None, None, None)
      // A restored plan runs at once; if all its steps are done, dispatchPlanned finds an empty
      // phase log and runs the goal as the first activity.
      if started.plan.isDefined then dispatchPlanned(started)
      else
        decompose(started)
        running(started)

  private def findPersona(personaId: String): Option[Persona] =
    // Without a persona store, or when the lookup fails, the phase runs without a persona; a
    // failure is logged and not retried.
    env.personaStore.flatMap { store =>
      store.findPersona(personaId) match
        case Success(found) => found
        case Failure(e) =>
          logger.warn("Could not load persona {}: {}", personaId, e.getMessage)
          None
    }

  private def decompose(state: OrchestratorState): Unit =
    val phase = currentPhase(state)
    // The phase description falls back to the initiative's description.
    val userTurn = InitiativePromptBuilder.renderGoalDecompositionPrompt(
      phase.goal, phase.description.orElse(state.initiative.description), language = Some(state.agentLanguage))
    askModel[DecomposedPlan](state, userTurn) {
      case Right((plan, raw)) => PlanDecomposed(plan, userTurn, raw)
      case Left((error, raw)) => PlanDecompositionFailed(error, userTurn, raw)
    }

  /** Runs the next planned activity whose dependencies are done; with no step left, checks the goal. */
  private def dispatchPlanned(state: OrchestratorState): Behavior[OrchestratorMessage] =
    def done(id: String) = state.resolvedSteps.get(id).contains(PlanStepStatus.Completed)
    // The first remaining step whose dependencies have all completed runs. When none is ready, the
    // head runs anyway, so a dependency that never completes cannot stall the phase. Example:
    // remaining [a depends on x, b], x not done, gives b; remaining [a] alone gives a.
    state.remainingSteps.find(_.dependsOn.forall(done)).orElse(state.remainingSteps.headOption) match
      case Some(step) =>
        // Only a step's first planned activity is sent; the model's decision afterwards chooses
        // any further work for the step.
        val activity = step.activities.headOption
        val prompt = activity.fold(step.description) { a =>
          a.description + a.expectedOutcome.fold("")(expected => s"\n\nExpected outcome: $expected")
        }
        dispatchActivity(state, prompt, activity.toList.flatMap(_.suggestedInstruments), Some(step.id))
      // No step left but activities ran: the phase is judged by the goal check.
      case None if state.phaseActivityLog.nonEmpty =>
        verifyGoal(state)
        running(state)
      case None =>
        // No step left and nothing ran, as with an empty plan, so the phase goal itself becomes
        // the first activity.
        dispatchActivity(state, currentPhase(state).goal, Nil, None)

  /** Sends one activity to the conversation manager; its end comes back through a notifier. */
  private def dispatchActivity(
    state: OrchestratorState,
    activityPrompt: String,
    suggestedInstruments: List[String],
    stepId: Option[String]
  ): Behavior[OrchestratorMessage] =
    // The budget compares countCompletedActivities with maxTotalActivities; once it is reached, no
    // activity is sent and the phase goes to the goal check.
    if state.countCompletedActivities >= cfg.maxTotalActivities then
      logger.warn("Initiative {} used its {} activities", state.initiative.id, cfg.maxTotalActivities)
      verifyGoal(state)
      running(state)
    else
      val phase = currentPhase(state)
      // An activity with an empty description would get no timeout and its end would be ignored.
      val prompt = if activityPrompt.trim.isEmpty then phase.goal else activityPrompt
      // Only instruments listed by the phase are offered to the activity, alongside the suggested
      // ones.
      val message = InitiativePromptBuilder.renderAdaptiveActivityPrompt(
        phase.goal,
        prompt,
        suggestedInstruments,
        env.instruments().filter(info => phase.instruments.contains(info.name)),
        language = Some(state.agentLanguage)
      )
      val publicKey = state.initiative.publicKey
      // self is taken out before spawning because the notifier runs as another actor and must not
      // touch this actor's context; only its ActorRef may be used there.
      val self = context.self
      // Forwards the activity's stream to the owner and its end to the orchestrator.
      val notifier = context.spawnAnonymous(Behaviors.receiveMessage[ActivityNotification] { notification =>
        env.sseEventBus.foreach(_.publishActivity(notification, publicKey))
        notification match
          case done: CompleteNotification =>
            self ! ActivityCompleted(done.activityId, success = true, done.response)
            Behaviors.stopped
          case failed: ErrorNotification =>
            // For a failed activity, the partial answer is preferred as the result over the error
            // message.
            self ! ActivityFailed(failed.activityId, failed.partial.getOrElse(failed.error.message))
            Behaviors.stopped
          case stopped: StoppedNotification =>
            self ! ActivityFailed(stopped.activityId, s"Activity stopped: ${stopped.reason}")
            Behaviors.stopped
          case _ =>
            Behaviors.same
      })
      // The ask only confirms that the chat was accepted and gives its activity id; the activity's
      // end arrives separately, through the notifier.
      context.ask(
        env.conversationManager,
        (replyTo: ActorRef[ConversationProtocol.ChatResult]) =>
          ConversationProtocol.ProcessChat(
            sessionIdOf(state.initiative),
            publicKey,
            ChatRequest.create(message, conversationId = Some(state.conversationId)),
            notifier,
            replyTo,
            autonomous = true,
            userRoles = state.userRoles,
            customRoleConfig = state.customRoleConfig,
            personaPreamble = state.personaPreamble,
            personaProviderPreference = state.personaProviderPreference,
            personaAllowedRiskLevel = state.personaAllowedRiskLevel,
            priority = state.computeEffectivePriority,
            pinnedKnowledgeIds = state.knowledgeIds
          )
      ) {
        case Success(ConversationProtocol.ChatSuccess(response)) => ChatStarted(response.activityId, prompt)
        case Success(ConversationProtocol.ChatFailure(error))    => ChatStartFailed(error.message)
        case Failure(e)                                          => ChatStartFailed(e.getMessage)
      }
      // The description marks an awaited activity from this moment; the activity id stays unset
      // until ChatStarted. A step already Completed keeps that status, and any other step becomes
      // InProgress.
      running(state.copy(
        currentActivityDescription = prompt,
        activeActivityId = None,
        currentStepId = stepId,
        resolvedSteps = stepId.fold(state.resolvedSteps)(id =>
          if state.resolvedSteps.get(id).contains(PlanStepStatus.Completed) then state.resolvedSteps
          else state.resolvedSteps + (id -> PlanStepStatus.InProgress))
      ))

  /** Whether an activity end belongs to the activity being waited for. */
  private def awaits(state: OrchestratorState, activityId: String): Boolean =
    // Example: awaiting with activeActivityId None accepts any id; with Some("a1"), an end for
    // "a0" from an abandoned activity is ignored, and so is any end once the description has been
    // cleared.
    state.currentActivityDescription.nonEmpty && state.activeActivityId.forall(_ == activityId)

  private def stopActiveActivity(state: OrchestratorState): Unit =
    state.activeActivityId.foreach { activityId =>
      // The reply to the stop request goes to ignoreRef, so the request is sent and not followed
      // up.
      env.conversationManager ! ConversationProtocol.StopActivity(
        activityId, state.conversationId, context.system.ignoreRef, Some(state.initiative.publicKey))
    }

  /** Records an ended activity and, unless paused, asks the model for the next step. */
  private def activityDone(
    state: OrchestratorState,
    activityId: String,
    success: Boolean,
    result: String
  ): Behavior[OrchestratorMessage] =
    // The timeout timer is cancelled first, so it cannot fire for the next activity.
    env.timers.cancel(ActivityTimeoutKey)
    // The notifier of an activity given up on would report its end as the next one's.
    context.children.foreach(context.stop)
    logger.info("Activity {} of initiative {} ended (success={})", activityId, state.initiative.id, success)
    // completedActivities grows over the whole initiative, while phaseActivityLog keeps only this
    // phase; clearing the description and id makes awaits reject any late end.
    val recorded = state.copy(
      completedActivities = state.completedActivities :+
        CompletedActivity(activityId, state.currentActivityDescription, result, success),
      phaseActivityLog = state.phaseActivityLog :+ (state.currentActivityDescription -> result),
      consecutiveFailures = if success then 0 else state.consecutiveFailures + 1,
      activeActivityId = None,
      currentActivityDescription = ""
    )
    // Example with maxConsecutiveFailures 3: three failed activities in a row summarize the phase
    // without a goal check, and one success in between resets the count to 0.
    if recorded.consecutiveFailures >= cfg.maxConsecutiveFailures then
      logger.warn("Phase {} of initiative {} failed {} times in a row",
        recorded.currentPhaseIndex + 1, recorded.initiative.id, recorded.consecutiveFailures)
      synthesizeOutcome(recorded)
    else if !recorded.isPaused then
      requestNextAction(recorded, 0)
    running(recorded)

  /** Picks up the work a pause held back. */
  private def continueAfterResume(state: OrchestratorState): Behavior[OrchestratorMessage] =
    // The checks run in order. Waiting for a conversation or a running activity comes first; next
    // come the initiative summary, a decision after logged work, the next planned step, and last a
    // new plan. Moving a check changes which work a resume repeats.
    if state.conversationId.isEmpty || state.currentActivityDescription.nonEmpty then running(state)
    else if state.currentPhaseIndex >= state.initiative.phases.size then finishInitiative(state)
    else if state.phaseActivityLog.nonEmpty then
      requestNextAction(state, 0)
      running(state)
    else if state.plan.isDefined then dispatchPlanned(state)
    else startPhase(state)

  // ── Decisions ──────────────────────────────────────────────────────────────

  private def requestNextAction(state: OrchestratorState, attempt: Int): Unit =
    val phase = currentPhase(state)
    // The last activity of the whole initiative is reported. Before any activity has ended, a
    // placeholder with the current description, an empty result and no success takes its place.
    val last = state.completedActivities.lastOption.fold(
      InitiativePromptBuilder.ActivityResult(state.currentActivityDescription, "", false)
    )(a => InitiativePromptBuilder.ActivityResult(a.description, a.resultSummary, a.success))
    // The current step's description is found only while the step id is in the current plan.
    val currentStep = state.currentStepId.flatMap(id => state.plan.flatMap(_.steps.find(_.id == id))).map(_.description)
    val decisionPrompt = InitiativePromptBuilder.renderNextActionDecisionPrompt(
      phase.goal,
      phase.description.orElse(state.initiative.description),
      currentStep,
      last,
      state.countCompletedActivities,
      cfg.maxTotalActivities,
      language = Some(state.agentLanguage)
    )
    // After a stall the model sees the attempts since the last plan change, to break the loop.
    val userTurn =
      if state.noProgressStreak > 0 then
        // Only the activities since decisionWindowStart, that is, since the phase began or the
        // last replan, go into the corrective text.
        val attempts = state.completedActivities.drop(state.decisionWindowStart)
          .map(a => InitiativePromptBuilder.ActivityResult(a.description, a.resultSummary, a.success))
        decisionPrompt + "\n\n" + InitiativePromptBuilder.renderNoProgressCorrective(attempts, Some(state.agentLanguage))
      else decisionPrompt
    askModel[NextActionDecision](state, userTurn) {
      case Right((decision, raw)) => NextActionDecided(decision, userTurn, raw)
      // A failed answer leaves the control history untouched; the attempt number travels along for
      // the backoff.
      case Left((error, _))       => NextActionDecisionFailed(error, attempt)
    }

  /** Applies the model's decision on what comes after the last activity. */
  private def decided(state: OrchestratorState, decision: NextActionDecision): Behavior[OrchestratorMessage] =
    logger.info("Initiative {} decision: {} ({})", state.initiative.id, decision.decision, decision.progressAssessment)
    // Step ids the model calls done are marked Completed, even ids absent from the plan, and are
    // removed from the remaining steps.
    val resolved = state.resolvedSteps ++ decision.completedStepIds.map(_ -> PlanStepStatus.Completed)
    // Any assessment other than exactly "no_progress" counts as progress and resets the streak.
    val progressed = decision.progressAssessment != "no_progress"
    val updated = state.copy(
      resolvedSteps = resolved,
      remainingSteps = state.remainingSteps.filterNot(s => decision.completedStepIds.contains(s.id)),
      noProgressStreak = if progressed then 0 else state.noProgressStreak + 1,
      replansSinceStall = if progressed then 0 else state.replansSinceStall,
      progressVerdictAt = Some(System.currentTimeMillis())
    )
    // The stall check comes before the pause check and the decision itself, so even a "complete"
    // decision pauses once the streak reaches maxConsecutiveFailures. Example with 3: three
    // "no_progress" verdicts in a row pause the initiative.
    if !progressed && updated.noProgressStreak >= cfg.maxConsecutiveFailures then
      pauseForNoProgress(updated)
    else if updated.isPaused then running(updated)
    else decision.decision match
      case "complete" =>
        verifyGoal(updated)
        running(updated)
      case "fail" =>
        synthesizeOutcome(updated)
        running(updated)
      case "replan" =>
        // A replan keeps the completed steps of the old plan and appends the adapted steps; only
        // the adapted steps become remaining and Pending.
        val kept = updated.plan.toList.flatMap(_.steps).filter(s => resolved.get(s.id).contains(PlanStepStatus.Completed))
        val replanned = updated.copy(
          plan = Some(updated.plan.fold(DecomposedPlan(decision.reasoning, decision.adaptedSteps, "", Nil))(
            _.copy(steps = kept ++ decision.adaptedSteps))),
          remainingSteps = decision.adaptedSteps,
          resolvedSteps = resolved ++ decision.adaptedSteps.map(_.id -> PlanStepStatus.Pending),
          decisionWindowStart = updated.completedActivities.size,
          replansSinceStall = if updated.noProgressStreak > 0 then updated.replansSinceStall + 1 else 0,
          lastReplanReasoning = Some(decision.reasoning)
        )
        // The changed plan is reported before the next activity starts.
        reportPlan(replanned)
        decision.activityPrompt match
          case Some(prompt) => dispatchActivity(replanned, prompt, decision.suggestedInstruments, decision.targetStepId)
          case None         => dispatchPlanned(replanned)
      case _ =>
        // "continue", or an unknown word read as continue.
        decision.activityPrompt match
          case Some(prompt) =>
            // Without a target step, the first remaining step is credited with the activity.
            dispatchActivity(updated, prompt, decision.suggestedInstruments,
              decision.targetStepId.orElse(updated.remainingSteps.headOption.map(_.id)))
          case None => dispatchPlanned(updated)

  /** Pauses the initiative after too many decisions without progress, with a report for the owner. */
  private def pauseForNoProgress(state: OrchestratorState): Behavior[OrchestratorMessage] =
    val phase = currentPhase(state)
    logger.warn("No progress on initiative {} after {} decisions; pausing", state.initiative.id, state.noProgressStreak)
    // The report gives the owner the goal, the streak, replans during the stall, the last replan
    // reasoning and each logged result cut to 300 characters.
    val report = InitiativeActor.NoProgressReport(
      goal = phase.goal,
      streak = state.noProgressStreak,
      replansSinceStall = state.replansSinceStall,
      lastReplanReasoning = state.lastReplanReasoning,
      keyResults = state.phaseActivityLog.map { case (description, result) => s"$description: ${result.take(300)}" }
    )
    // The initiative manager is told of the pause; the local flag holds back work until a Resume,
    // which also resets the streak.
    env.initiativeManager ! InitiativeActor.PauseForNoProgress(state.initiative.id, state.currentPhaseIndex, report)
    running(state.copy(isPaused = true))

  private def verifyGoal(state: OrchestratorState): Unit =
    val phase = currentPhase(state)
    // The phase's activities are the last N entries of completedActivities, N being the phase
    // log's size. Example: 7 in all and 3 in this phase drop 4.
    val phaseActivities = state.completedActivities.drop(state.completedActivities.size - state.phaseActivityLog.size)
    val userTurn = InitiativePromptBuilder.renderGoalVerificationPrompt(
      phase.goal,
      phase.description.orElse(state.initiative.description),
      phaseActivities.size,
      phaseActivities.count(_.success),
      language = Some(state.agentLanguage)
    )
    askModel[GoalVerification](state, userTurn) {
      case Right((verification, raw)) => GoalVerified(verification, userTurn, raw)
      case Left((error, _)) =>
        // Without a verdict the outcome summary judges the phase.
        GoalVerified(GoalVerification(false, 0f, s"Goal verification failed: $error", Nil, false, None), userTurn, "")
    }

  private def synthesizeOutcome(state: OrchestratorState): Unit =
    val phase = currentPhase(state)
    val phaseActivities = state.completedActivities.drop(state.completedActivities.size - state.phaseActivityLog.size)
    val userTurn = InitiativePromptBuilder.renderOutcomeSynthesisPrompt(
      phase.goal, phaseActivities.size, phaseActivities.count(_.success), language = Some(state.agentLanguage))
    // A failed summary never stops the phase: the fallback outcome below takes its place.
    askModel[SynthesizedOutcome](state, userTurn) {
      case Right((outcome, raw)) => OutcomeSynthesized(outcome, userTurn, raw)
      case Left((error, _))      => OutcomeSynthesized(fallbackOutcome(phaseActivities, error), userTurn, "")
    }

  /** An outcome built from the activity records when the model gives none. */
  private def fallbackOutcome(activities: List[CompletedActivity], error: String): SynthesizedOutcome =
    val succeeded = activities.filter(_.success)
    SynthesizedOutcome(
      status = if succeeded.isEmpty then "failed" else "partial",
      summary = s"The outcome could not be summarized ($error); ${succeeded.size} of ${activities.size} activities succeeded.",
      achievements = succeeded.map(_.description),
      issues = activities.filterNot(_.success).map(a => s"${a.description}: ${a.resultSummary.take(300)}"),
      artifacts = Nil,
      recommendations = Nil
    )

  // ── Ending ─────────────────────────────────────────────────────────────────

  /** Ends after the last phase: one phase's outcome is the initiative's, more are summed up. */
  private def finish(state: OrchestratorState, lastOutcome: InitiativeOutcome): Behavior[OrchestratorMessage] =
    // With one phase, its outcome is the initiative's, and no further model call is made.
    if state.initiative.phases.size <= 1 then complete(state, lastOutcome)
    else finishInitiative(state)

  /** Asks for the initiative's outcome from the outcomes of its phases. */
  private def finishInitiative(state: OrchestratorState): Behavior[OrchestratorMessage] =
    // Moving the index past the last phase tells OutcomeSynthesized that this summary ends the
    // initiative; the system prompt holds only the phase outcomes, and the control history is
    // cleared.
    val summing = state.copy(
      currentPhaseIndex = state.initiative.phases.size,
      systemPrompt = state.phaseOutcomeHistory.map(renderOutcomeRecord(state, _)).mkString("\n\n"),
      controlHistory = Nil
    )
    val userTurn = InitiativePromptBuilder.renderInitiativeOutcomeSynthesisPrompt(
      state.initiative.description.getOrElse(state.initiative.title),
      state.initiative.phases.size,
      language = Some(state.agentLanguage)
    )
    // The call uses the summing state, so it gets this system prompt and an empty history.
    askModel[SynthesizedOutcome](summing, userTurn) {
      case Right((outcome, raw)) => OutcomeSynthesized(outcome, userTurn, raw)
      case Left((error, _)) =>
        // Fallback status: all phases "success" gives success; any "success" or "partial" gives
        // partial; otherwise, and also with no records, failed. Example: [success, failed] gives
        // partial.
        val records = state.phaseOutcomeHistory
        OutcomeSynthesized(
          SynthesizedOutcome(
            status =
              if records.nonEmpty && records.forall(_.status == "success") then "success"
              else if records.exists(r => r.status == "success" || r.status == "partial") then "partial"
              else "failed",
            summary = records.map(r => s"Phase ${r.phaseIndex + 1}: ${r.summary}").mkString("\n"),
            achievements = records.flatMap(_.achievements),
            issues = List(s"The initiative outcome could not be summarized: $error"),
            artifacts = Nil,
            recommendations = Nil
          ),
          userTurn,
          ""
        )
    }
    // running(summing) keeps the moved index, so OutcomeSynthesized completes the initiative.
    running(summing)

  private def complete(state: OrchestratorState, outcome: InitiativeOutcome): Behavior[OrchestratorMessage] =
    // complete is the only path in this class that sends CompleteInitiative; failures found during
    // setup also end here.
    logger.info("Initiative {} finished: {}", state.initiative.id, outcome.status)
    // cancelAll also stops the repeating progress check.
    env.timers.cancelAll()
    env.initiativeManager ! InitiativeActor.CompleteInitiative(state.initiative.id, outcome)
    // Stopping the actor also stops its children, so any notifier still open goes with it.
    Behaviors.stopped

  // ── Helpers ────────────────────────────────────────────────────────────────

  private def sessionIdOf(initiative: Initiative): String = s"initiative-${initiative.id}"

  /**
   * The lowercase enum name, for example Success as "success", is the form the fallback in
   * finishInitiative matches on.
   */
  private def statusName(status: OutcomeStatus): String = status.toString.toLowerCase

  private def renderOutcomeRecord(state: OrchestratorState, record: PhaseOutcomeRecord): String =
    // Shown phase numbers are the stored 0-based index plus 1.
    InitiativePromptBuilder.renderPhaseOutcomeRecord(record.phaseIndex + 1, record.status, record.summary, record.achievements,
      Some(state.agentLanguage))

  private def toInitiativeOutcome(outcome: SynthesizedOutcome): InitiativeOutcome =
    // Any status word other than "success" or "failed" counts as Partial.
    val status = outcome.status match
      case "success" => OutcomeStatus.Success
      case "failed"  => OutcomeStatus.Failed
      case _         => OutcomeStatus.Partial
    InitiativeOutcome(
      status,
      outcome.summary,
      outcome.achievements,
      outcome.issues,
      outcome.artifacts.map(a => InitiativeArtifact(a.name, a.`type`, a.uri))
    )

  private def toInitiativePlan(plan: DecomposedPlan, resolved: Map[String, PlanStepStatus]): InitiativePlan =
    val now = Instant.now()
    // Each step's status comes from the resolved map, with Pending when absent, and its list
    // position becomes its order index; both trailing timestamps are set to the same instant.
    InitiativePlan(
      plan.planDescription,
      plan.steps.zipWithIndex.map { case (step, index) =>
        InitiativePlanStep(step.id, step.description, resolved.getOrElse(step.id, PlanStepStatus.Pending),
          step.activities.map(_.description), index)
      },
      now,
      now
    )

  private def reportPlan(state: OrchestratorState): Unit =
    // Sends the plan snapshot and progress without changing the phase status or outcome.
    env.initiativeManager ! InitiativeActor.UpdatePhaseState(
      state.initiative.id, state.currentPhaseIndex, None, None,
      state.plan.map(toInitiativePlan(_, state.resolvedSteps)), Some(progressOf(state)))

  /** The current phase's progress: steps done of the plan, activities run of those planned. */
  private def progressOf(state: OrchestratorState): InitiativeProgress =
    val steps = state.plan.toList.flatMap(_.steps)
    val completedSteps = steps.count(s => state.resolvedSteps.get(s.id).contains(PlanStepStatus.Completed))
    val completedActivities = state.phaseActivityLog.size
    // Planned activities are the sum over the steps, but never below those already run. Example:
    // steps with 1, 2 and 0 activities and 5 run give a total of 5.
    val totalActivities = math.max(steps.map(_.activities.size).sum, completedActivities)
    // Integer percentage of completed steps, rounded down: 2 of 3 gives 66, and no plan gives 0.
    val percentage = if steps.nonEmpty then completedSteps * 100 / steps.size else 0
    InitiativeProgress(completedActivities, totalActivities, completedSteps, steps.size, percentage)

  /** Adds a user/assistant exchange to the control history, dropping the oldest beyond the budget. */
  private def appendTurns(history: List[ConversationMessage], userTurn: String, assistantTurn: String): List[ConversationMessage] =
    val appended =
      // An exchange whose assistant turn is empty is not stored, so failed or fallback answers
      // leave the history as it was.
      if assistantTurn.isEmpty then history
      else history :+ ConversationMessage("user", userTurn) :+ ConversationMessage("assistant", assistantTurn)
    // The token count is estimated as characters / 4.
    def tokens(messages: List[ConversationMessage]) = messages.map(_.content.length).sum / 4
    var trimmed = appended
    // Oldest pairs are dropped while more than one pair remains and the estimate exceeds the
    // budget; the newest pair is always kept. Example with budget 1000: three pairs of 2000
    // characters estimate 1500, one pair is dropped, and 1000 stops the loop.
    while trimmed.size > 2 && tokens(trimmed) > cfg.controlHistoryTokenBudget do trimmed = trimmed.drop(2)
    trimmed

  /**
   * Asks the model in JSON mode with the phase prompt and control history, and decodes the
   * answer as T. The reply message gets the value with the raw answer, or the error with the raw
   * answer that did not decode.
   */
  private def askModel[T: Decoder](state: OrchestratorState, userTurn: String)(
    toMessage: Either[(String, String), (T, String)] => OrchestratorMessage
  ): Unit =
    val answer: Future[(T, String)] =
      // The system prompt, control history and roles are those of the state passed in, taken at
      // the time of the call.
      env.cognitionProvider
        .completeJsonWithHistory(
          state.systemPrompt,
          state.controlHistory :+ ConversationMessage("user", userTurn),
          maxTokens = ControlAnswerMaxTokens,
          capabilities = state.userRoles
        )
        .flatMap { case (raw, _) =>
          // The raw answer is parsed to JSON and decoded as T; a parse or decode error fails the
          // future but keeps the raw text in the exception.
          ReflectionResponseParser.parseResponse(raw).flatMap(_.as[T]) match
            case Right(value) => Future.successful((value, raw))
            case Left(error)  => Future.failed(RawResponseException(raw, error.getMessage))
        }
    // The flag is set before the answer is piped, so a Resume arriving in between leaves the next
    // step to this answer.
    modelCallPending = true
    context.pipeToSelf(answer) {
      case Success(result)                  => toMessage(Right(result))
      // A decode failure passes along the raw answer, which PlanDecompositionFailed logs;
      // transport or timeout failures have no answer and pass an empty one.
      case Failure(e: RawResponseException) => toMessage(Left((e.getMessage, e.rawResponse)))
      case Failure(e)                       => toMessage(Left((e.getMessage, "")))
    }
