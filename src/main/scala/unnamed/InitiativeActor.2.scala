package unnamed

import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
import com.typesafe.scalalogging.LazyLogging

import java.time.{Duration, Instant}
import java.util.UUID
import scala.runtime.IntRef
import scala.util.{Failure, Success}

/**
 * Initiative lifecycle orchestration.
 *
 *   - Stores initiatives + phases + activities
 *   - Spawns one supervised orchestrator per running initiative
 */
class InitiativeActor extends LazyLogging:

  import InitiativeActor.*

  /**
   * All state lives in these two immutable maps. Handlers that change them return a new
   * createBehavior; all others return Behaviors.same. notifyRefByOwner holds one ref per owner
   * key, so RegisterNotifyRef replaces any earlier ref.
   */
  final def createBehavior(
      notifyRefByOwner: Map[String, ActorRef[InitiativeNotification]],
      orchestrationsByInitiativeId: Map[String, ActorRef[OrchestratorEvents.Command]]
  ): Behavior[OrchestratorMessage] =
    Behaviors.receiveMessage {

      case AddActivity(initiativeId, activity) =>
        val updated = store.addActivity(initiativeId, activity)
        updated match
          case Success(_) =>
            val fzOpt = store.findInitiative(initiativeId).toOption.flatten
            fzOpt.foreach { fz =>
              // Owners are keyed by publicKey. An owner without a registered ref gets nothing, and
              // a failed re-read of the initiative also skips the notification silently.
              notifyRefByOwner.get(fz.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiativeId, fz))
            }
          case Failure(e) =>
            logger.debug("Failed to add activity to {}: {}", initiativeId, e.getMessage)
        Behaviors.same

      case UpdatePhaseState(initiativeId, phaseIndex, statusOpt, outcomeOpt, planOpt, progressOpt) =>
        // Phase updates have no reply; failures are only logged at debug level.
        val updated = store.updatePhaseState(initiativeId, phaseIndex, statusOpt, outcomeOpt, planOpt, progressOpt)
        updated match
          case Success(_) =>
            logger.info(
              s"Updated phase $phaseIndex for initiative $initiativeId" +
                s"${statusOpt.fold(noStatusSuffix)(status => s" status=$status")}${outcomeOpt.fold(noOutcomeSuffix)(outcome => s" outcome=${outcome.status}")}"
            )
            val fzOpt = store.findInitiative(initiativeId).toOption.flatten
            fzOpt.foreach { fz =>
              notifyRefByOwner.get(fz.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiativeId, fz))
            }
          case Failure(e) =>
            logger.debug("Failed to update phase {} for initiative {}: {}", phaseIndex, initiativeId, e.getMessage)
        Behaviors.same

      case UpdateConversationId(initiativeId, conversationId) =>
        val updated = store.updateConversationId(initiativeId, conversationId)
        updated match
          case Success(_) =>
            logger.info("Linked initiative {} to conversation {}", initiativeId, conversationId)
          case Failure(e) =>
            logger.debug("Failed to update conversation ID for {}: {}", initiativeId, e.getMessage)
        Behaviors.same

      case PauseForNoProgress(initiativeId, phaseIndex, report) =>
        logger.info(
          s"Pausing initiative $initiativeId for no progress at phase $phaseIndex " +
            s"(streak=${report.streak}, replans=${report.replans})"
        )
        // The owner gets the status notification first, then the full snapshot. Unlike Pause, the
        // orchestrator is not messaged and stays registered.
        store.updateStatus(initiativeId, InitiativeStatus.Paused) match
          case Success(_) =>
            recordNoProgress(initiativeId, report)
            val fzOpt = store.findInitiative(initiativeId).toOption.flatten
            fzOpt.foreach { fz =>
              notifyRefByOwner.get(fz.publicKey).foreach { ref =>
                ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Paused)
                ref ! InitiativeUpdatedNotification(initiativeId, fz)
              }
            }
          case Failure(e) =>
            logger.error("Failed to pause initiative {} for no progress: {}", initiativeId, e.getMessage, e)
        Behaviors.same

      case RegisterNotifyRef(ownerId, ref) =>
        createBehavior(notifyRefByOwner + (ownerId -> ref), orchestrationsByInitiativeId)

      case UnregisterNotifyRef(ownerId) =>
        createBehavior(notifyRefByOwner - ownerId, orchestrationsByInitiativeId)

      case Pause(initiativeId, replyTo) =>
        updateStatus(initiativeId, InitiativeStatus.Paused, notifyRefByOwner, replyTo)
        // The orchestrator stays in the map while paused, so Resume can message it instead of
        // spawning a new one. The pause mirror is sent whatever updateStatus did.
        orchestrationsByInitiativeId.get(initiativeId).foreach { ref =>
          ref ! OrchestratorEvents.PauseOrchestrationMirror("User requested pause")
        }
        Behaviors.same

      case Resume(initiativeId, replyTo) =>
        store.updateStatus(initiativeId, InitiativeStatus.Active) match
          case Success(_) =>
            logger.info("Updated initiative {} status to {}", initiativeId, InitiativeStatus.Active)
            val fzOpt = store.findInitiative(initiativeId).toOption.flatten
            fzOpt.foreach { fz =>
              notifyRefByOwner.get(fz.publicKey).foreach(ref => ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Active))
            }
            replyTo ! StatusResult(true)
            orchestrationsByInitiativeId.get(initiativeId) match
              case Some(ref) =>
                ref ! OrchestratorEvents.ResumeOrchestrationMirror()
              // Without a registered orchestrator, the self-sent StartOrchestration spawns one,
              // and the reply has already gone out by then.
              case None =>
                // If no actor exists yet, start it now.
                context.self ! StartOrchestration(initiativeId)
          case Failure(e) =>
            logger.error("Failed to update initiative status: {}", e.getMessage, e)
            replyTo ! StatusResult(false, Some(e.getMessage))
        Behaviors.same

      case Cancel(initiativeId, replyTo) =>
        // Once an orchestrator is registered, it is cancelled and dropped from the map, and the
        // caller gets StatusResult(true) whatever the store returned. Only the path without an
        // orchestrator leaves the reply to updateStatus.
        orchestrationsByInitiativeId.get(initiativeId) match
          case Some(ref) =>
            store.updateStatus(initiativeId, InitiativeStatus.Cancelled) match
              case Success(_) =>
                logger.info("Updated initiative {} status to {}", initiativeId, InitiativeStatus.Cancelled)
                val fzOpt = store.findInitiative(initiativeId).toOption.flatten
                fzOpt.foreach { fz =>
                  notifyRefByOwner.get(fz.publicKey).foreach(ref => ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Cancelled))
                }
              case Failure(e) =>
                logger.error("Failed to update initiative status: {}", e.getMessage, e)

            ref ! OrchestratorEvents.CancelOrchestrationMirror("User requested cancellation")
            replyTo ! StatusResult(true)
            createBehavior(notifyRefByOwner, orchestrationsByInitiativeId - initiativeId)
          case None =>
            updateStatus(initiativeId, InitiativeStatus.Cancelled, notifyRefByOwner, replyTo)
            Behaviors.same
        end match

      case Delete(initiativeId, replyTo) =>
        // The orchestrator is cancelled and unregistered before the store delete, whatever
        // deleteInitiative then reports.
        val remaining = orchestrationsByInitiativeId.get(initiativeId) match
          case Some(ref) =>
            ref ! OrchestratorEvents.CancelOrchestrationMirror("Initiative deleted")
            orchestrationsByInitiativeId - initiativeId
          case None =>
            orchestrationsByInitiativeId
        end remaining
        deleteInitiative(initiativeId, replyTo)
        createBehavior(notifyRefByOwner, remaining)

      case Get(initiativeId, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(fzOpt) =>
            replyTo ! GetResult(fzOpt)
          case Failure(e) =>
            logger.debug("Failed to get initiative [initiativeId={}, error={}]", initiativeId, e.getMessage)
            logger.error("Failed to get initiative", e)
            // A lookup failure answers GetResult(None), the same as a missing initiative.
            replyTo ! GetResult(None)
        Behaviors.same

      case ListInitiatives(publicKey, statusStr, limit, offset, replyTo) =>
        store.listInitiatives(publicKey, statusStr, limit, offset) match
          case Success(initiatives) =>
            replyTo ! ListResult(initiatives)
          case Failure(e) =>
            logger.error("Failed to list initiatives: {}", e.getMessage, e)
            // A store failure yields an empty list, which the caller cannot tell apart from no
            // matches.
            replyTo ! ListResult(List.empty)
        Behaviors.same

      case Create(publicKey, phases, title, description, schedule, replyTo, tags, personaId, priority, knowledgeIds, parentId) =>
        // Priority is checked before phases, and the ID is generated only after both pass. Nothing
        // is stored until PersistValidatedCreate.
        validatePriority(publicKey, priority) match
          case Some(error) =>
            replyTo ! CreateResult(None, Some(error))
            Behaviors.same
          case None =>
            validatePhases(phases) match
              case Some(error) =>
                logger.debug("Rejected initiative create [publicKey={}, error={}]", publicKey, error.message)
                logger.warn("Rejected initiative create")
                replyTo ! CreateResult(None, Some(error))
                Behaviors.same
              case None =>
                val initiativeId = UUID.randomUUID().toString
                val base = Initiatives.newInitiative(initiativeId, publicKey, phases, title, description, tags)
                val resolvedPriority = priority.getOrElse(defaultPriority)
                // The first run is computed from now, with all counters at zero.
                val scheduleState = schedule.map { s =>
                  ScheduleState(
                    nextRunAt = Some(ScheduleCalculator.nextRunAfter(s, Instant.now())),
                    runCount = 0,
                    successCount = 0,
                    failureCount = 0
                  )
                }
                val initiative = base.copy(
                  schedule = schedule,
                  scheduleState = scheduleState,
                  personaId = personaId,
                  priority = resolvedPriority,
                  knowledgeIds = knowledgeIds,
                  parentId = parentId
                )
                // Persisting continues once the ceiling lookup answers; one-time initiatives start right away.
                fetchCeiling(publicKey, ceiling => PersistValidatedCreate(initiative, schedule.isEmpty, priority, ceiling, replyTo))
                Behaviors.same

      // This runs as a separate message after fetchCeiling answers, so other messages may be
      // handled between the checks in Create and this save. startOrchestration is true only when
      // no schedule was given.
      case PersistValidatedCreate(initiative, startOrchestration, priority, ceiling, replyTo) =>
        validateLimits(initiative.publicKey, priority, ceiling) match
          case Some(error) =>
            replyTo ! CreateResult(None, Some(error))
          case None =>
            store.save(initiative) match
              case Success(_) =>
                logger.info(
                  s"Created ${if startOrchestration then "initiative" else "scheduled initiative"} " +
                    s"${initiative.id} for user ${initiative.publicKey}: ${initiative.phases.headOption.map(_.goal).getOrElse(goalFallback(initiative)).take(50)}"
                )
                if initiative.knowledgeIds.nonEmpty then
                  logger.debug("Initiative {} carries {} pre-selected knowledge item IDs", initiative.id, initiative.knowledgeIds.size)
                // The owner is sent the in-memory initiative, not a re-read copy, before the
                // caller's reply.
                notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiative.id, initiative))
                replyTo ! CreateResult(Some(initiative), None)
                // Scheduled initiatives are not started here; they run when CheckSchedules finds
                // them due.
                if startOrchestration then
                  context.self ! StartOrchestration(initiative.id)
              case Failure(e) =>
                logger.error("Failed to create initiative: {}", e.getMessage, e)
                replyTo ! CreateResult(None, Some(HeftyError.InternalError(e.getMessage)))
        Behaviors.same

      case Search(publicKey, query, limit, replyTo) =>
        store.searchInitiatives(publicKey, query, limit) match
          case Success(initiatives) =>
            replyTo ! SearchResult(initiatives)
          case Failure(e) =>
            logger.error("Failed to search initiatives: {}", e.getMessage, e)
            replyTo ! SearchResult(List.empty)
        Behaviors.same

      case Start(initiativeId, replyTo) =>
        store.updateStatus(initiativeId, InitiativeStatus.Active) match
          case Success(_) =>
            logger.info("Updated initiative {} status to {}", initiativeId, InitiativeStatus.Active)
            val fzOpt = store.findInitiative(initiativeId).toOption.flatten
            fzOpt.foreach { fz =>
              notifyRefByOwner.get(fz.publicKey).foreach(ref => ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Active))
            }
            replyTo ! StatusResult(true)
            // StartOrchestration is sent on every successful Start. An orchestrator that is
            // already registered is left as is by the check in StartOrchestration.
            context.self ! StartOrchestration(initiativeId)
          case Failure(e) =>
            logger.error("Failed to update initiative status: {}", e.getMessage, e)
            replyTo ! StatusResult(false, Some(e.getMessage))
        Behaviors.same

      case GetSummary(initiativeId, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(Some(initiative)) =>
            val summary = summarize(initiative)
            replyTo ! SummaryResult(Some(summary), None)
          case Success(None) =>
            replyTo ! SummaryResult(None, Some("Initiative not found"))
          case Failure(e) =>
            replyTo ! SummaryResult(None, Some(e.getMessage))
        Behaviors.same

      case CompleteInitiative(initiativeId, outcome) =>
        // Partial outcomes also end as Completed, so the two differ only in the stored outcome.
        val finalStatus = outcome.status match
          case OutcomeStatus.Success   => InitiativeStatus.Completed
          case OutcomeStatus.Partial   => InitiativeStatus.Completed
          case OutcomeStatus.Failed    => InitiativeStatus.Failed
          case OutcomeStatus.Cancelled => InitiativeStatus.Cancelled
        // The status changes only if the outcome was recorded. If the outcome is stored but the
        // status write fails, the old status remains and no notification is sent.
        store.recordOutcome(initiativeId, outcome).flatMap(_ => store.updateStatus(initiativeId, finalStatus)) match
          case Success(_) =>
            val fzOpt = store.findInitiative(initiativeId).toOption.flatten
            fzOpt.foreach { fz =>
              notifyRefByOwner.get(fz.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiativeId, fz))
            }
          case Failure(e) =>
            logger.debug("Failed to complete initiative {}: {}", initiativeId, e.getMessage)
        // The entry is dropped whether or not the store writes succeeded, and no message is sent
        // to the orchestrator here.
        createBehavior(notifyRefByOwner, orchestrationsByInitiativeId - initiativeId)

      case StartOrchestration(initiativeId) =>
        // This map check is the only guard against a second orchestrator for one initiative.
        // Start, Resume and PersistValidatedCreate all send StartOrchestration, and a second spawn
        // would ask for the same child name, orchestrator-<id>.
        if orchestrationsByInitiativeId.contains(initiativeId) then
          logger.debug("Orchestrator already exists for initiative {}, skipping spawn", initiativeId)
          Behaviors.same
        else
          store.findInitiative(initiativeId) match
            case Success(Some(initiative)) =>
              config.cognitionProvider match
                case Some(provider) =>
                  logger.info("Starting orchestration for initiative {}", initiativeId)
                  val orchestratorBehavior = Behaviors.supervise(
                    OrchestratorActor(
                      context.self,
                      config.outputRef.getOrElse(deadLetterRef),
                      config.toolRegistry,
                      provider,
                      config.knowledgeStore,
                      config.memoryStore,
                      config.sessionManager,
                      config.settings,
                      config.phaseTimeout,
                      config.maxReplans,
                      config.noProgressThreshold,
                      config.eventBus,
                      config.clock
                    )
                  )
                  // The child is restarted up to 3 times within 5 minutes, and beyond that the
                  // supervisor stops it. Its entry in orchestrationsByInitiativeId stays until
                  // Cancel, Delete or CompleteInitiative removes it.
                  val restartStrategy = SupervisorStrategy.restart
                    .withLimit(3, Duration.ofMinutes(5L))
                    .withLoggingEnabled(true)
                  val orchestrator = context.spawn(
                    orchestratorBehavior.onFailure(restartStrategy),
                    s"orchestrator-$initiativeId"
                  )
                  orchestrator ! OrchestratorEvents.Begin(initiative)
                  createBehavior(notifyRefByOwner, orchestrationsByInitiativeId + (initiativeId -> orchestrator))
                // Without a cognition provider nothing is spawned, and the stored status is left
                // unchanged.
                case None =>
                  logger.debug("Cannot start orchestration for {} - no cognition provider configured", initiativeId)
                  Behaviors.same
            case Success(None) =>
              logger.debug("Cannot start orchestration - initiative not found [initiativeId={}]", initiativeId)
              logger.warn("Cannot start orchestration - initiative not found")
              Behaviors.same
            case Failure(e) =>
              logger.error("Failed to load initiative for orchestration: {}", e.getMessage, e)
              Behaviors.same

      case UpdateSchedule(initiativeId, schedule, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(Some(initiative)) =>
            initiative.schedule match
              case Some(_) =>
                val nextRun = ScheduleCalculator.nextRunAfter(schedule, Instant.now())
                // Changing the schedule resets every counter to zero and bases the next run on
                // now.
                val freshState = ScheduleState(
                  nextRunAt = Some(nextRun),
                  runCount = 0,
                  successCount = 0,
                  failureCount = 0
                )
                // The schedule is written before its state. If the second write fails, the new
                // schedule stays saved beside the old state and the caller gets a failure.
                store.updateSchedule(initiativeId, schedule).flatMap(_ => store.updateScheduleState(initiativeId, freshState)) match
                  case Success(_) =>
                    logger.info("Updated schedule for initiative {}", initiativeId)
                    replyTo ! StatusResult(true)
                    Behaviors.same
                  case Failure(e) =>
                    logger.debug("Failed to update schedule [initiativeId={}, error={}]", initiativeId, e.getMessage)
                    logger.error("Failed to update schedule", e)
                    replyTo ! StatusResult(false, Some(e.getMessage))
                    Behaviors.same
              case None =>
                replyTo ! StatusResult(false, Some("Initiative is not scheduled"))
                Behaviors.same
          case Success(None) =>
            replyTo ! StatusResult(false, Some("Initiative not found"))
            Behaviors.same
          case Failure(e) =>
            logger.debug("Failed to load initiative [initiativeId={}, error={}]", initiativeId, e.getMessage)
            logger.error("Failed to load initiative", e)
            replyTo ! StatusResult(false, Some(e.getMessage))
            Behaviors.same

      case Update(initiativeId, title, description, schedule, phases, replyTo, personaId, priority, knowledgeIds) =>
        store.findInitiative(initiativeId) match
          case Success(Some(initiative)) =>
            // Replacing the phases under a live orchestrator is not allowed.
            if phases.exists(_.nonEmpty) && orchestrationsByInitiativeId.contains(initiativeId) then
              logger.warn(
                "Rejected phase replacement for running initiative {} ({}) \u2014 live orchestrator",
                initiativeId,
                initiative.publicKey
              )
              replyTo ! UpdateScheduledResult(
                None,
                Some(HeftyError.ConflictError("Cannot change phases of a running initiative; cancel it first"))
              )
              Behaviors.same
            else
              validatePriority(initiative.publicKey, priority) match
                case Some(error) =>
                  replyTo ! UpdateScheduledResult(None, Some(error))
                  Behaviors.same
                case None =>
                  val newDescription = description.orElse(currentDescription(initiative))
                  val (newSchedule, newScheduleState) = schedule match
                    case Some(s) =>
                      val nextRun = ScheduleCalculator.nextRunAfter(s, Instant.now())
                      // Unlike UpdateSchedule, this keeps the counters and only recomputes
                      // nextRunAt from now. An initiative without prior state starts from
                      // emptyScheduleState.
                      val state = initiative.scheduleState.getOrElse(emptyScheduleState)
                      (Some(s), Some(state.copy(nextRunAt = Some(nextRun))))
                    case None =>
                      (initiative.schedule, initiative.scheduleState)
                  val newPhases = phases match
                    case Some(list) =>
                      // An empty phase list keeps the current phases. Because the
                      // running-orchestrator check above refuses only non-empty lists, Some(Nil)
                      // always passes it.
                      if list.nonEmpty then PhasePlanner.normalize(list) else initiative.phases
                    case None =>
                      initiative.phases
                  val newTitle = title.getOrElse(currentTitle(initiative))
                  val newPriority = priority.getOrElse(currentPriority(initiative))
                  // personaId and knowledgeIds are taken as passed, with no fallback to the stored
                  // values, unlike title, description and priority.
                  val updated = initiative.copy(
                    title = newTitle,
                    description = newDescription,
                    phases = newPhases,
                    schedule = newSchedule,
                    scheduleState = newScheduleState,
                    personaId = personaId,
                    priority = newPriority,
                    knowledgeIds = knowledgeIds
                  )
                  // Limits are checked against the caller's priority option, not the resolved
                  // newPriority. The store is written in PersistValidatedUpdate once the ceiling
                  // arrives, not here.
                  fetchCeiling(initiative.publicKey, ceiling => PersistValidatedUpdate(updated, priority, ceiling, replyTo))
                  Behaviors.same
          case Success(None) =>
            // A missing initiative is reported as HeftyError.InternalError here.
            replyTo ! UpdateScheduledResult(None, Some(HeftyError.InternalError("Initiative not found")))
            Behaviors.same
          case Failure(e) =>
            logger.debug("Failed to load initiative [initiativeId={}, error={}]", initiativeId, e.getMessage)
            logger.error("Failed to load initiative", e)
            replyTo ! UpdateScheduledResult(None, Some(HeftyError.InternalError(e.getMessage)))
            Behaviors.same

      case PersistValidatedUpdate(updated, priority, ceiling, replyTo) =>
        validateLimits(updated.publicKey, priority, ceiling) match
          case Some(error) =>
            replyTo ! UpdateScheduledResult(None, Some(error))
          case None =>
            store.save(updated) match
              case Success(_) =>
                logger.info("Updated scheduled initiative {}", updated.id)
                replyTo ! UpdateScheduledResult(Some(updated), None)
              case Failure(e) =>
                logger.debug("Failed to update scheduled initiative [initiativeId={}, error={}]", updated.id, e.getMessage)
                logger.error("Failed to update scheduled initiative", e)
                replyTo ! UpdateScheduledResult(None, Some(HeftyError.InternalError(e.getMessage)))
        Behaviors.same

      case TriggerNow(initiativeId, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(Some(initiative)) =>
            initiative.schedule match
              case Some(_) =>
                // The reply goes out before triggerRun, so it confirms only that a run was
                // requested. Scheduled initiatives are triggered even while an orchestrator is
                // registered; only one-time ones are refused then.
                replyTo ! TriggerResult(Some(initiativeId), None)
                logger.info("Triggering scheduled initiative {} now", initiativeId)
                triggerRun(initiativeId, initiative)
                Behaviors.same
              case None =>
                // A paused one-time initiative keeps its orchestrator entry, so it is refused here
                // too.
                if orchestrationsByInitiativeId.contains(initiativeId) then
                  replyTo ! TriggerResult(
                    None,
                    Some("Initiative is currently running or paused; wait for it to finish or cancel it first")
                  )
                  Behaviors.same
                else
                  replyTo ! TriggerResult(Some(initiativeId), None)
                  logger.info("Re-running one-time initiative {} as a fresh child run", initiativeId)
                  triggerRun(initiativeId, initiative)
                  Behaviors.same
          case Success(None) =>
            replyTo ! TriggerResult(None, Some("Initiative not found"))
            Behaviors.same
          case Failure(e) =>
            logger.debug("Failed to load initiative [initiativeId={}, error={}]", initiativeId, e.getMessage)
            logger.error("Failed to load initiative", e)
            replyTo ! TriggerResult(None, Some(e.getMessage))
            Behaviors.same

      case _: RestoreSchedules =>
        store.listActiveScheduled() match
          case Success(initiatives) =>
            if initiatives.nonEmpty then
              logger.info("Restoring schedule state for {} active scheduled initiative(s)", initiatives.size)
              // IntRef lets repairScheduleState count repairs across the foreach. The total is
              // logged only when above zero.
              val repaired = IntRef.create(0)
              initiatives.foreach { initiative =>
                // Only initiatives without a computed next run need their schedule state repaired.
                if initiative.scheduleState.isEmpty || initiative.scheduleState.flatMap(_.nextRunAt).isEmpty then
                  initiative.schedule.foreach(schedule => repairScheduleState(initiative, repaired, schedule))
              }
              if repaired.elem > 0 then
                logger.info("Repaired schedule state for {} initiative(s)", repaired.elem)
          case Failure(e) =>
            logger.error("Failed to load active scheduled initiatives for restoration: {}", e.getMessage, e)
        // The first schedule check is queued even when loading failed, so due initiatives are
        // still looked for.
        context.self ! CheckSchedules()
        Behaviors.same

      case _: CheckSchedules =>
        store.findDue(Instant.now()) match
          case Success(due) =>
            due.foreach(initiative => triggerDue(initiative))
          case Failure(e) =>
            logger.error("Failed to check schedules: {}", e.getMessage, e)
        Behaviors.same

      case RecordScheduleExecution(initiativeId, success) =>
        // The end time is left empty, and a successful trigger is recorded as "running", not as
        // finished.
        val execution = ScheduleExecution(initiativeId, Instant.now(), None, if success then "running" else "failed")
        store.recordExecution(initiativeId, execution, success) match
          case Success(_) =>
            logger.info("Recorded schedule execution for initiative {} (success={})", initiativeId, success)
          case Failure(e) =>
            logger.debug("Failed to record execution [initiativeId={}, error={}]", initiativeId, e.getMessage)
            logger.error("Failed to record execution", e)
        Behaviors.same

    }

object InitiativeActor:

  sealed trait OrchestratorMessage
