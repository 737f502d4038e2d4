/*
 * Keeps initiatives in an InitiativeStore and runs their lifecycle from one Pekko typed actor.
 * Each command arrives as a message, and its handler reads or writes the store, replies to the
 * caller's ActorRef and pushes notifications to the owner's registered ref. Running state lives
 * only in the two immutable maps passed through createBehavior: one maps an owner key to its
 * notification ref, the other an initiative id to its spawned orchestrator. A handler that changes
 * either map returns a new behavior built from the updated maps. Create and UpdateScheduled
 * validate at once, ask the SessionManager for the owner's priority ceiling, and finish in a later
 * PersistValidated message. Scheduled runs go from RestoreSchedules to CheckSchedules to a
 * self-ask of Create, whose outcome comes back as RecordScheduleExecution.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.{CognitionProvider, InstrumentInfo}
import hefty.core.common.HeftyError
import hefty.core.session.SessionManager
import io.circe.{Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import unnamed.ConversationProtocol.ConversationCommand
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
import org.apache.pekko.util.Timeout

import java.nio.file.{Files, Path}
import java.time.{Duration, Instant}
import java.util.{Comparator, UUID}
import scala.concurrent.duration.*
import scala.runtime.IntRef
import scala.util.{Failure, Success}

// === Actor for Initiative State Management ===
/**
 * Companion holding the message protocol. The context is typed on Command, so only its subtypes
 * can be sent to this actor. Commands, results and configuration of the initiative manager.
 */
object InitiativeActor extends LazyLogging {
  /**
   * Messages forming the public API of an [[InitiativeActor]].
   * Sealed, so every command must be declared in this file and the compiler can check matches on
   * Command for exhaustiveness.
   */
  sealed trait Command

  // Message types
  /** Create and persist an initiative; the outcome is sent to replyTo as a CreateResult. */
  final case class Create(
    publicKey: String,
    phases: List[InitiativePhase],
    title: Option[String],
    description: Option[String],
    schedule: Option[InitiativeSchedule] = None,
    replyTo: ActorRef[CreateResult],
    attachments: List[FileAttachment] = Nil,
    personaId: Option[String] = None,
    priority: Option[Int] = None,
    knowledgeIds: List[String] = Nil,
    templateId: Option[String] = None)
      extends Command

  /**
   * Nobody gets a reply. The handler appends the activity through the store and, on success,
   * pushes the reloaded initiative to its owner; failures are only logged.
   */
  final case class AddActivity(initiativeId: String, activity: InitiativeStepActivity) extends Command

  /**
   * The reply reports whether the Cancelled status was written. Any registered orchestrator is
   * also told to cancel and is removed from the map.
   */
  final case class Cancel(initiativeId: String, replyTo: ActorRef[StatusResult]) extends Command

  /**
   * Has no fields but is a case class, so the handler matches it by type. It is self-sent after
   * RestoreSchedules and runs every initiative the store lists as due at the current instant.
   */
  final case class CheckSchedules() extends Command

  /**
   * The handler maps outcome.status to a final InitiativeStatus and writes both. It removes the
   * orchestrator entry whatever the store result, and sends no reply.
   */
  final case class CompleteInitiative(initiativeId: String, outcome: InitiativeOutcome) extends Command

  /**
   * Returns the first problem found, or None. Example: List() gives the at-least-one-phase error,
   * and a phase whose goal is "   " gives the non-blank error because trim leaves it empty. The
   * null test comes first, so a null goal does not reach trim.
   */
  private def validatePhases(phases: List[InitiativePhase]): Option[HeftyError.InvalidParams] =
    if (phases.isEmpty) Some(HeftyError.InvalidParams("phases must contain at least one phase"))
    else if (phases.exists(phase => phase.goal == null || phase.goal.trim.isEmpty))
      Some(HeftyError.InvalidParams("every phase must have a non-blank goal"))
    else None

  /**
   * Copies a phase for a fresh run. Id, goal, description, order, instruments, persona and
   * knowledge ids are kept. Status becomes Pending, progress becomes InitiativeProgress.empty, and
   * the two Option fields between them are cleared. spawnChildRun maps every template phase
   * through this.
   */
  private def pendingPhase(phase: InitiativePhase): InitiativePhase =
    InitiativePhase(
      phase.id,
      phase.goal,
      phase.description,
      InitiativePhaseStatus.Pending,
      None,
      InitiativeProgress.empty,
      None,
      phase.order,
      phase.instruments,
      phase.personaId,
      phase.knowledgeIds)

  /**
   * Builds the plain-text summary that GetSummary returns. Example: an active initiative titled
   * "Report" with phases "Gather" and "Write", 1 of 2 activities done, and no plan or outcome,
   * gives Initiative "Report" is currently active. It is followed by a Phases block with 1. Gather
   * and 2. Write, then a Progress line with the percentage and (1/2 activities).
   */
  private def describeInitiative(initiative: Initiative): String = {
    val statusText = initiative.status match {
      case InitiativeStatus.Active    => "is currently active"
      case InitiativeStatus.Paused    => "is paused"
      case InitiativeStatus.Completed => "has been completed"
      case InitiativeStatus.Failed    => "has failed"
      case InitiativeStatus.Cancelled => "was cancelled"
    }
    val progress = initiative.progress
    val progressText =
      s"${progress.percentage}% complete (${progress.completedActivities}/${progress.totalActivities} activities)"
    // The plan and outcome sections are appended only when present, and each begins with a blank
    // line so the sections stay apart.
    val planText = initiative.plan match {
      case Some(plan) =>
        s"\n\nPlan: ${plan.description}\nSteps: ${plan.steps.size} (${progress.completedSteps} completed)"
      case None => ""
    }
    val outcomeText = initiative.outcome match {
      case Some(outcome) => s"\n\nOutcome: ${outcome.summary}"
      case None          => ""
    }
    val phasesText =
      // Phases are numbered from 1 by their position in the list, not by their order field.
      if (initiative.phases.isEmpty) "No phases"
      else initiative.phases.zipWithIndex.map { case (phase, index) =>
          s"${index + 1}. ${phase.goal}"
        }.mkString("\n")
    s"Initiative \"${initiative.title}\" $statusText.\n\nPhases:\n$phasesText\n\nProgress: $progressText$planText$outcomeText"
  }

  // ============================================
  // Commands
  // ============================================

  // CRUD Operations
  final case class PersistValidatedCreate(
    initiative: Initiative,
    startOrchestration: Boolean,
    requestedPriority: Option[Int],
    ceiling: Option[Int],
    replyTo: ActorRef[CreateResult],
  ) extends Command
  /**
   * Answered with the stored initiative, or None if it is unknown or the read failed.
   */
  final case class Get(initiativeId: String, replyTo: ActorRef[GetResult])        extends Command
  /**
   * The second half of UpdateScheduled, self-sent after the ceiling lookup. requestedPriority is
   * the caller's raw value, so None skips the ceiling check, even though updated still carries the
   * stored priority.
   */
  final case class PersistValidatedUpdate(
    updated: Initiative,
    requestedPriority: Option[Int],
    ceiling: Option[Int],
    replyTo: ActorRef[UpdateScheduledResult],
  ) extends Command
  /**
   * Deletes the initiative and, when conversation storage is configured, its linked conversation.
   * A registered orchestrator is cancelled first.
   */
  final case class Delete(initiativeId: String, replyTo: ActorRef[StatusResult])  extends Command

  // List/Query
  final case class ListInitiatives(
    publicKey: String,
    status: Option[String],
    limit: Int,
    offset: Int,
    replyTo: ActorRef[ListResult],
  ) extends Command

  // Status transitions
  final case class Pause(initiativeId: String, replyTo: ActorRef[StatusResult]) extends Command

  // Summary
  final case class GetSummary(initiativeId: String, replyTo: ActorRef[SummaryResult]) extends Command

  // Actor ref registration
  final case class RegisterNotifyRef(publicKey: String, ref: ActorRef[InitiativeNotification]) extends Command

  // Pause for a no-progress stall
  final case class PauseForNoProgress(
    initiativeId: String,
    phaseIndex: Int,
    report: NoProgressReport,
  ) extends Command

  // Schedule execution outcome
  final case class RecordScheduleExecution(
    initiativeId: String,
    success: Boolean,
  ) extends Command

  // ============================================
  // Result types
  // ============================================

  case class CreateResult(initiative: Option[Initiative], error: Option[HeftyError])
  /**
   * Holds None both when the id is unknown and when the store read failed; the handler does not
   * tell these apart.
   */
  final case class GetResult(initiative: Option[Initiative])
  /**
   * Empty when the store call fails, so an empty list does not prove the owner has no initiatives.
   */
  final case class ListResult(initiatives: List[Initiative])

  // ============================================
  // Config
  // ============================================

  case class ManagerConfig(
    cognitionProvider: Option[CognitionProvider],
    conversationManager: Option[ActorRef[ConversationCommand]],
    conversationStore: Option[ConversationStore],
    sessionManager: Option[ActorRef[SessionManager.Command]],
    dataDir: Option[Path],
    instruments: () => List[InstrumentInfo],
    keywordCatalog: Option[Option[String] => String],
    orchestratorConfig: OrchestratorEvents.OrchestratorConfig,
    sseEventBus: Option[SseEventBus],
    personaStore: Option[PersonaStore],
    knowledgeStore: Option[KnowledgeStore],
    i18nService: I18nService,
  )

  // ============================================
  // No-progress stall report
  // ============================================

  final case class NoProgressReport(
    goal: String,
    streak: Int,
    replansSinceStall: Int,
    lastReplanReasoning: Option[String],
    keyResults: List[String],
  )

  /**
   * Derived with Configuration.default, which keeps the Scala field names as JSON keys.
   * storeNoProgressReport summons this encoder to nest the report under metadata.noProgressReport.
   */
  object NoProgressReport {
    given Encoder[NoProgressReport] =
      ConfiguredEncoder.derived[NoProgressReport](using Configuration.default)
  }


  /**
   * The TriggerNow handler always fills exactly one field: the id when a run was requested, or an
   * error message.
   */
  case class TriggerResult(initiativeId: Option[String], error: Option[String])

  /**
   * Starts a fresh child run of an existing initiative at once, outside its schedule. The reply is
   * sent before the child is created.
   */
  case class TriggerNow(initiativeId: String, replyTo: ActorRef[TriggerResult]) extends Command

  /**
   * Removes the owner's notification ref. Later updates for that owner go nowhere, because every
   * lookup in notifyRefByOwner misses.
   */
  case class UnregisterNotifyRef(publicKey: String) extends Command

  /**
   * Private, so only this actor's code can build it. Resume, Start and PersistValidatedCreate
   * self-send it. The handler spawns at most one orchestrator per id while the map holds an entry
   * for that id.
   */
  private case class StartOrchestration(initiativeId: String) extends Command

  /**
   * GetSummary fills summary on success. Otherwise it fills error with "Initiative not found" or
   * the store exception's message.
   */
  case class SummaryResult(summary: Option[String], error: Option[String])

  /**
   * Nobody gets a reply. Each Option is passed to store.updatePhase as given, and this handler
   * does not check phaseIndex against the phase list. On success the reloaded initiative is pushed
   * to its owner.
   */
  case class UpdatePhaseState(
    initiativeId: String,
    phaseIndex: Int,
    status: Option[InitiativePhaseStatus],
    outcome: Option[InitiativeOutcome],
    plan: Option[InitiativePlan],
    progress: Option[InitiativeProgress]
  ) extends Command

  /**
   * Links an initiative to a conversation, with no reply and failures only logged. Delete later
   * uses this id to clean up the conversation.
   */
  case class UpdateConversationId(initiativeId: String, conversationId: String) extends Command

  /**
   * A partial edit. Title, description, schedule and priority keep their stored values when None,
   * and phases also when Some(Nil). personaId and knowledgeIds are always written as given, so
   * None or Nil clears them.
   */
  case class UpdateScheduled(
    initiativeId: String,
    title: Option[String],
    description: Option[String],
    schedule: Option[InitiativeSchedule],
    phases: Option[List[PhaseInput]],
    replyTo: ActorRef[UpdateScheduledResult],
    personaId: Option[String],
    priority: Option[Int],
    knowledgeIds: List[String]
  ) extends Command

  /**
   * Errors are InvalidParams for priority problems and ConflictError when phases change under a
   * live orchestrator. InternalError covers store failures and a missing initiative.
   */
  case class UpdateScheduledResult(initiative: Option[Initiative], error: Option[HeftyError])

  /**
   * Every handler in this actor that sends success = true leaves error unset.
   */
  case class StatusResult(success: Boolean, error: Option[String] = None)

  /**
   * Replaces the schedule of an initiative that is already scheduled and resets its run counters.
   * An unscheduled initiative is refused.
   */
  case class UpdateSchedule(initiativeId: String, schedule: InitiativeSchedule, replyTo: ActorRef[StatusResult])
    extends Command

  /**
   * Text search limited to one owner's initiatives. The store decides matching and ordering, and
   * limit is passed through unchanged.
   */
  case class Search(publicKey: String, query: String, limit: Int, replyTo: ActorRef[SearchResult]) extends Command

  /**
   * Empty on a store failure as well as when nothing matches.
   */
  case class SearchResult(initiatives: List[Initiative])

  /**
   * Sets status Active. It then resumes the registered orchestrator or, if none is registered,
   * self-sends StartOrchestration.
   */
  case class Resume(initiativeId: String, replyTo: ActorRef[StatusResult]) extends Command

  /**
   * Sets status Active and always self-sends StartOrchestration; that handler skips the spawn if
   * an orchestrator is already registered.
   */
  case class Start(initiativeId: String, replyTo: ActorRef[StatusResult]) extends Command

  /**
   * Its handler fills in missing nextRunAt values and then self-sends CheckSchedules.
   */
  case class RestoreSchedules() extends Command

  case object ScheduleCheckKey

}

/**
 * Actor handling initiatives, built on Apache Pekko typed actors.
 *
 * Actors don't share memory, and communicate by sending messages to each other through their
 * [[org.apache.pekko.actor.typed.ActorRef]]s.
 *
 * Initiative lifecycle orchestration.
 *
 *   - Stores initiatives + phases + activities
 *   - Spawns one supervised orchestrator per running initiative
 *
 * Handles initiative commands: scheduled execution, status updates,
 * deletion with conversation cleanup, and priority validation.
 */
class InitiativeActor(
                       private val context: ActorContext[InitiativeActor.Command],
                       private val store: InitiativeStore,
                       private val config: InitiativeActor.ManagerConfig
                     ) extends LazyLogging {
  import unnamed.InitiativeActor._

  /**
   * A def, so each call builds a new ScheduleState from the class defaults. It is used wherever an
   * initiative has no earlier schedule state.
   */
  private def freshScheduleState: ScheduleState = ScheduleState()

  /** Recompute nextRunAt for a schedule; returns 1 when the repaired state was stored, else 0. */
  private def repairScheduleState(
    initiative: Initiative,
    schedule: InitiativeSchedule): Int = {
    // The next run is computed relative to now. lastRunAt, the three counters and recentExecutions
    // are carried over unchanged.
    val nextRunAt = schedule.nextRunTime(Instant.now())
    val existing = initiative.scheduleState.getOrElse(freshScheduleState)
    val repaired = ScheduleState(
      lastRunAt = existing.lastRunAt,
      nextRunAt = Some(nextRunAt),
      runCount = existing.runCount,
      successCount = existing.successCount,
      failureCount = existing.failureCount,
      recentExecutions = existing.recentExecutions
    )
    // The 1 or 0 result lets RestoreSchedules count successful repairs. A store failure is logged
    // and counts as 0 without stopping that loop.
    store.updateScheduleState(initiative.id, repaired) match {
      case Success(_) =>
        logger.info(
          "Repaired schedule state for initiative {}: nextRunAt={}",
          initiative.id,
          nextRunAt: Any
        )
        1
      case Failure(e) =>
        logger.warn(
          "Failed to repair schedule state for initiative {}: {}",
          initiative.id,
          e.getMessage
        )
        0
    }
  }

  /**
   * Starts one due run by asking this same actor to Create a new initiative copied from the
   * scheduled one, with templateId pointing back at it. schedule keeps its default None, so the
   * copy takes the one-time path and PersistValidatedCreate starts its orchestration right away.
   * Phases are passed as stored, not through pendingPhase.
   */
  private def executeDueInitiative(initiative: Initiative): Unit =
    initiative.schedule match {
      case None => ()
      case Some(_) =>
        logger.info("Executing due scheduled initiative {}", initiative.id)
        // The ask waits up to 30 seconds. After that the callback sees Failure, and the run is
        // recorded as failed.
        implicit lazy val timeout: Timeout = Timeout(30.seconds)
        // context.ask turns the reply, or its failure, into a Command and delivers it back to this
        // actor. RecordScheduleExecution is therefore handled later as an ordinary message, not
        // inside this call.
        context.ask(
          context.self,
          (replyTo: ActorRef[CreateResult]) =>
            Create(
              publicKey = initiative.publicKey,
              phases = initiative.phases,
              title = Some(initiative.title),
              description = initiative.description,
              replyTo = replyTo,
              attachments = initiative.attachments,
              personaId = initiative.personaId,
              priority = Some(initiative.priority),
              knowledgeIds = initiative.knowledgeIds,
              templateId = Some(initiative.id))
        ) {
          case Success(result) =>
            // A returned initiative means the copy was saved, not that it finished. That is why
            // RecordScheduleExecution marks the entry as running.
            result.initiative match {
              case Some(_) =>
                RecordScheduleExecution(initiative.id, success = true)
              case None =>
                // Details go to debug and a generic line to warn. Both branches record a failed
                // execution.
                result.error match {
                  case Some(err) =>
                    logger.debug(
                      "Failed to auto-execute initiative [initiativeId={}, error={}]",
                      initiative.id,
                      err.message
                    )
                    logger.warn("Failed to auto-execute initiative")
                  case None =>
                    logger.debug(
                      "Failed to auto-execute initiative: no initiative returned, no error [initiativeId={}]",
                      initiative.id
                    )
                    logger.warn(
                      "Failed to auto-execute initiative: no initiative returned, no error"
                    )
                }
                RecordScheduleExecution(initiative.id, success = false)
            }
          // Reached on an ask timeout or any other failure to get a reply.
          case Failure(e) =>
            logger.debug(
              "Failed to auto-execute initiative [initiativeId={}, error={}]",
              initiative.id,
              e.getMessage
            )
            logger.warn("Failed to auto-execute initiative")
            RecordScheduleExecution(initiative.id, success = false)
        }
    }

  /**
   * The allowed range is 1 to 100 inclusive, and None passes. Example: Some(0) and Some(101) give
   * InvalidParams, while Some(100) gives None.
   */
  private def validatePriority(
    owner: String,
    priority: Option[Int]): Option[HeftyError.InvalidParams] =
    priority
      .filter(p => p <= 0 || p > 100)
      .map { p =>
        logger.debug(
          "Rejected initiative priority outside 1-100 range [priority={}, owner={}]",
          p: Any,
          owner
        )
        // The rejected value and owner appear only in the debug line; the warn line stays generic.
        logger.warn("Rejected initiative priority outside 1-100 range")
        HeftyError.InvalidParams("initiative priority must be between 1 and 100")
      }

  /** Reject a per-initiative priority that exceeds the owner's priority ceiling. */
  private def validatePriorityCeiling(
    owner: String,
    priority: Option[Int],
    priorityCeiling: Option[Int]): Option[HeftyError.InvalidParams] =
    // Checks only when a priority was requested and a ceiling was resolved. Example: priority 80
    // with ceiling 50 gives "initiative priority 80 exceeds owner priority ceiling 50". Priority
    // 50 with ceiling 50 passes, and so does any priority when the ceiling is None.
    priority.flatMap { p =>
      priorityCeiling.filter(ceiling => p > ceiling).map { ceiling =>
        logger.debug(
          "Rejected initiative priority above owner ceiling [priority={}, ceiling={}, owner={}]",
          p: Any,
          ceiling: Any,
          owner
        )
        logger.warn("Rejected initiative priority above owner ceiling")
        HeftyError.InvalidParams(s"initiative priority $p exceeds owner priority ceiling $ceiling")
      }
    }

  /** Resolve the owner's SessionManager priorityCeiling via an ask. None on miss/timeout/no manager. */
  private def resolveOwnerPriorityCeiling(
    owner: String,
    resume: Option[Int] => Command): Unit =
    // Both branches deliver resume(...) to this actor as a later message. Callers must return at
    // once and finish their work in the handler for the Command that resume builds.
    config.sessionManager match {
      case Some(sessionManager) =>
        // Three-second limit. A timeout falls into the catch-all case below and resumes with None,
        // so saving goes ahead without a ceiling check.
        implicit lazy val timeout: Timeout = Timeout(3.seconds)
        context.ask(
          sessionManager,
          (replyTo: ActorRef[SessionManager.GetUserRolesResult]) =>
            SessionManager.GetUserRoles(owner, replyTo)
        ) {
          // Only the success reply carries a ceiling, taken from its third field. Any other reply
          // type or a failed ask falls through to the next case.
          case Success(SessionManager.GetUserRolesSuccess(_, _, priorityCeiling)) =>
            resume(Some(priorityCeiling))
          case other =>
            logger.debug(
              "Could not resolve initiative priority ceiling for owner {}: {}",
              owner,
              other
            )
            resume(None)
        }
      case None =>
        logger.debug(
          "Session manager not configured; initiative priority ceiling unresolvable for owner {}",
          owner
        )
        // Sent with ! rather than handled inline, so both branches share the same asynchronous
        // order.
        context.self ! resume(None)
    }

  /**
   * Used by Pause and by the Cancel path that has no orchestrator. The caller always gets a reply.
   * The owner is notified only when the write succeeded and the reload finds the initiative, and a
   * failed reload does not change the success reply.
   */
  private def updateStatus(
    initiativeId: String,
    status: InitiativeStatus,
    notifiers: Map[String, ActorRef[InitiativeNotification]],
    replyTo: ActorRef[StatusResult]): Unit =
    store.updateStatus(initiativeId, status) match {
      case Success(_) =>
        logger.info("Updated initiative {} status to {}", initiativeId, status)
        store.findInitiative(initiativeId).toOption.flatten.foreach { initiative =>
          notifiers
            .get(initiative.publicKey)
            .foreach(
              _ ! InitiativeStatusNotification.create(initiativeId, status)
            )
        }
        replyTo ! StatusResult(success = true)
      case Failure(e) =>
        logger.error("Failed to update initiative status: {}", e.getMessage, e)
        replyTo ! StatusResult(success = false, error = Some(e.getMessage))
    }

  /** Store a NoProgressReport in the initiative's metadata */
  private def storeNoProgressReport(
    initiativeId: String,
    report: NoProgressReport): Unit =
    // Reads the current record, merges the report into its metadata and saves the whole initiative
    // back. Returns nothing; a missing initiative or a failed read or save is only logged.
    store.findInitiative(initiativeId) match {
      case Success(Some(i)) =>
        // Wraps the encoded report as a one-key object, {"noProgressReport": ...}.
        val reportJson = Json.obj("noProgressReport" -> summon[Encoder[NoProgressReport]].apply(report))
        // With no existing metadata, the wrapper becomes the metadata. Otherwise circe's deepMerge
        // keeps the other keys and lets the new report's values win at matching keys, so a newer
        // report replaces an older one.
        val updatedMetadata = i.metadata.fold(reportJson)(_.deepMerge(reportJson))
        // Rebuilt field by field with only metadata changed. updatedAt is copied unchanged, and
        // any field added to Initiative has to be listed here as well.
        val updated = Initiative(
          id = i.id,
          publicKey = i.publicKey,
          title = i.title,
          description = i.description,
          status = i.status,
          plan = i.plan,
          activities = i.activities,
          progress = i.progress,
          outcome = i.outcome,
          conversationId = i.conversationId,
          createdAt = i.createdAt,
          updatedAt = i.updatedAt,
          startedAt = i.startedAt,
          completedAt = i.completedAt,
          pausedAt = i.pausedAt,
          metadata = Some(updatedMetadata),
          attachments = i.attachments,
          phases = i.phases,
          schedule = i.schedule,
          scheduleState = i.scheduleState,
          personaId = i.personaId,
          priority = i.priority,
          knowledgeIds = i.knowledgeIds,
          templateId = i.templateId
        )
        store.saveInitiative(updated) match {
          case Success(_) =>
            logger.debug(
              "Stored no-progress report for initiative {} in metadata",
              initiativeId
            )
          case Failure(e) =>
            logger.error(
              "Failed to store no-progress report for initiative {}: {}",
              initiativeId,
              e.getMessage,
              e
            )
        }
      // Also covers a failed read, which is logged as not found.
      case _ =>
        logger.warn(
          "Cannot store no-progress report — initiative {} not found",
          initiativeId
        )
    }

  // -- DeleteInitiative ------------------------------------------------------

  /**
   * Delete an initiative and cascade-delete its associated conversation.
   * Conversation deletion requires both conversationStore and dataDir to be configured.
   * If either is missing, only the initiative metadata is deleted (no conversation cleanup).
   */
  private def deleteInitiative(initiativeId: String, replyTo: ActorRef[StatusResult]): Unit =
    // Conversation cleanup runs before the record is deleted and catches and logs its own errors.
    // The initiative is therefore deleted even when cleanup fails.
    store.findInitiative(initiativeId) match {
      case Success(Some(initiative)) =>
        // Cascade-delete the associated conversation if it exists
        initiative.conversationId.foreach(cleanupConversation(_))

        // Delete the initiative itself
        store.deleteInitiative(initiativeId) match {
          case Success(_) =>
            logger.info("Deleted initiative {}", initiativeId)
            replyTo ! StatusResult(success = true)
          case Failure(e) =>
            logger.debug(
              "Failed to delete initiative [initiativeId={}, error={}]",
              initiativeId,
              e.getMessage
            )
            logger.error("Failed to delete initiative", e)
            replyTo ! StatusResult(success = false, error = Some(e.getMessage))
        }

      // The delete is still attempted, and its result decides the reply.
      case Success(None) =>
        // Initiative doesn't exist in store — just try to delete anyway
        store.deleteInitiative(initiativeId) match {
          case Success(_) => replyTo ! StatusResult(success = true)
          case Failure(e) =>
            replyTo ! StatusResult(success = false, error = Some(e.getMessage))
        }

      // A read failure stops here: nothing is deleted and the caller gets the exception message.
      case Failure(e) =>
        logger.debug(
          "Failed to fetch initiative for deletion [initiativeId={}, error={}]",
          initiativeId,
          e.getMessage
        )
        logger.error("Failed to fetch initiative for deletion", e)
        replyTo ! StatusResult(success = false, error = Some(e.getMessage))
    }

  /** Delete a conversation directory and its conversation store record. */
  private def cleanupConversation(conversationId: String): Unit =
    (config.conversationStore, config.dataDir) match {
      // Everything sits in one try, so an exception from the store or the filesystem is logged and
      // the calling delete goes on.
      case (Some(cs), Some(dd)) =>
        try {
          // Look up conversation to get the title for directory deletion
          val conversationTitle =
            // The title is read before deleteConversation because the directory lookup needs it
            // and the record is gone afterwards. A failed lookup simply becomes None.
            cs.findConversation(conversationId).toOption.flatten.map(_.title)

          // Delete the conversation from the store
          cs.deleteConversation(conversationId) match {
            case Success(activityIds) =>
              // Delete the conversation directory
              conversationTitle match {
                case Some(title) =>
                  // A failed directory delete is logged and not retried; a successful one needs no
                  // further action.
                  ConversationDirectories.deleteConversation(dd, title, conversationId) match {
                    case Failure(e) =>
                      logger.warn("Failed to delete conversation directory: {}", e.getMessage)
                    case _ => ()
                  }
                case None =>
                  // Conversation not in store — search for its directory as fallback
                  ConversationDirectories.findConversationDir(dd, conversationId) match {
                    case Some(dir) =>
                      try {
                        // Reverse path order puts every entry before its parent directory, for
                        // example dir/a/b.txt before dir/a before dir. Each directory is therefore
                        // empty when Files.delete reaches it.
                        Files
                          .walk(dir)
                          .sorted(Comparator.reverseOrder[Path]())
                          .forEach(p => Files.delete(p))
                        logger.debug("Deleted conversation directory: {}", dir)
                      } catch {
                        case ex: Exception =>
                          logger.warn("Failed to delete conversation directory: {}", ex.getMessage)
                      }
                    case None =>
                      logger.debug("No conversation directory found for {}", conversationId)
                  }
              }
              // activityIds is only counted, for this log line.
              logger.debug(
                "Deleted initiative conversation {} ({} activities)",
                conversationId,
                activityIds.size
              )
            case Failure(e) =>
              logger.debug(
                "Failed to delete initiative conversation [conversationId={}, error={}]",
                conversationId,
                e.getMessage
              )
              logger.warn("Failed to delete initiative conversation")
          }
        } catch {
          case e: Exception =>
            logger.debug(
              "Error cleaning up conversation [conversationId={}, error={}]",
              conversationId,
              e.getMessage
            )
            logger.warn("Error cleaning up conversation")
        }
      // With either setting missing, no conversation is touched, but deleteInitiative still
      // deletes the record.
      case _ =>
        logger.warn(
          "Cannot cascade-delete initiative conversation — conversationStore or dataDir not configured"
        )
    }

  /**
   * Spawn a child run of a template initiative via the Create path,
   * linked back to the template through templateId.
   */
  private def spawnChildRun(initiativeId: String, template: Initiative): Unit = {
    // Called by TriggerNow and works like executeDueInitiative: a self-ask of Create with
    // templateId set to the source id. Here the phases are reset through pendingPhase. No schedule
    // is passed, so the child is one-time and starts orchestration once saved. The outcome is
    // recorded with RecordScheduleExecution against the source id even when the source is not
    // scheduled.
    logger.info(
      "Spawning child run of initiative {} ({} phase(s), owner {}, priority {}) using the template title '{}' with template linkage",
      initiativeId,
      template.phases.size,
      template.publicKey,
      template.priority: Any,
      template.title
    )

    // Phases restart as pending on the child run.
    implicit lazy val timeout: Timeout = Timeout(30.seconds)
    // The 30-second ask resolves in a later message. TriggerNow has already replied by then, so
    // these outcomes show only in the logs and the execution record.
    context.ask(
      context.self,
      (replyTo: ActorRef[CreateResult]) =>
        Create(
          publicKey = template.publicKey,
          phases = template.phases.map(pendingPhase),
          title = Some(template.title),
          description = template.description,
          replyTo = replyTo,
          attachments = template.attachments,
          personaId = template.personaId,
          priority = Some(template.priority),
          knowledgeIds = template.knowledgeIds,
          templateId = Some(initiativeId))
    ) {
      case Success(result) =>
        result.initiative match {
          case Some(_) =>
            RecordScheduleExecution(initiativeId, success = true)
          case None =>
            result.error match {
              case Some(err) =>
                logger.debug(
                  "Failed to run initiative [initiativeId={}, error={}]",
                  initiativeId,
                  err.message
                )
                logger.warn("Failed to run initiative")
              case None =>
                logger.debug(
                  "Failed to run initiative: no initiative returned, no error [initiativeId={}]",
                  initiativeId
                )
                logger.warn("Failed to run initiative: no initiative returned, no error")
            }
            RecordScheduleExecution(initiativeId, success = false)
        }
      case Failure(e) =>
        logger.debug(
          "Failed to run initiative [initiativeId={}, error={}]",
          initiativeId,
          e.getMessage
        )
        logger.warn("Failed to run initiative")
        RecordScheduleExecution(initiativeId, success = false)
    }
  }

  /**
   * The actor's behavior. All of its changing state is in the two parameters. Handlers that change
   * a map return createBehavior with the new map, and all others return Behaviors.same, which
   * keeps the current maps. The actor handles one message at a time, so handlers never run
   * concurrently against these maps.
   */
  final def createBehavior(
      notifyRefByOwner: Map[String, ActorRef[InitiativeNotification]],
      orchestrationsByInitiativeId: Map[String, ActorRef[OrchestratorEvents.OrchestratorMessage]]
  ): Behavior[Command] =
    Behaviors.receiveMessage {

      // No reply. When the owner has a registered ref, it receives the whole reloaded initiative,
      // not just the new activity.
      case AddActivity(initiativeId, activity) =>
        val updated = store.addActivity(initiativeId, activity)
        updated match
          case Success(_) =>
            val initiativeOpt = store.findInitiative(initiativeId).toOption.flatten
            initiativeOpt.foreach { initiative =>
              notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiativeId, initiative))
            }
          case Failure(e) =>
            logger.debug("Failed to add activity to {}: {}", initiativeId, e.getMessage)
        Behaviors.same

      case UpdatePhaseState(initiativeId, phaseIndex, statusOpt, outcomeOpt, planOpt, progressOpt) =>
        val updated = store.updatePhase(initiativeId, phaseIndex, statusOpt, outcomeOpt, planOpt, progressOpt)
        updated match
          case Success(_) =>
            logger.info(
              s"Updated phase $phaseIndex for initiative $initiativeId" +
                s"${statusOpt.fold("")(status => s" status=$status")}${outcomeOpt.fold("")(outcome => s" outcome=${outcome.status}")}"
            )
            val initiativeOpt = store.findInitiative(initiativeId).toOption.flatten
            initiativeOpt.foreach { initiative =>
              notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiativeId, initiative))
            }
          case Failure(e) =>
            logger.debug("Failed to update phase {} for initiative {}: {}", phaseIndex, initiativeId, e.getMessage)
        Behaviors.same

      // Only the stored link changes; no notification is sent.
      case UpdateConversationId(initiativeId, conversationId) =>
        val updated = store.updateConversationId(initiativeId, conversationId)
        updated match
          case Success(_) =>
            logger.info("Linked initiative {} to conversation {}", initiativeId, conversationId)
          case Failure(e) =>
            logger.debug("Failed to update conversation ID for {}: {}", initiativeId, e.getMessage)
        Behaviors.same

      // Writes Paused, then the report, then reloads. The notification therefore carries the
      // report in metadata when saving it worked. The orchestrator gets no message and its map
      // entry stays.
      case PauseForNoProgress(initiativeId, phaseIndex, report) =>
        logger.info(
          s"Pausing initiative $initiativeId for no progress at phase $phaseIndex " +
            s"(streak=${report.streak}, replans=${report.replansSinceStall})"
        )
        store.updateStatus(initiativeId, InitiativeStatus.Paused) match
          case Success(_) =>
            storeNoProgressReport(initiativeId, report)
            val initiativeOpt = store.findInitiative(initiativeId).toOption.flatten
            initiativeOpt.foreach { initiative =>
              notifyRefByOwner.get(initiative.publicKey).foreach { ref =>
                ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Paused)
                ref ! InitiativeUpdatedNotification(initiativeId, initiative)
              }
            }
          case Failure(e) =>
            logger.error("Failed to pause initiative {} for no progress: {}", initiativeId, e.getMessage, e)
        Behaviors.same

      // A second registration for the same owner replaces the earlier ref; only one ref per owner
      // is kept.
      case RegisterNotifyRef(ownerId, ref) =>
        createBehavior(notifyRefByOwner + (ownerId -> ref), orchestrationsByInitiativeId)

      // Removing an owner that was never registered leaves the map unchanged.
      case UnregisterNotifyRef(ownerId) =>
        createBehavior(notifyRefByOwner - ownerId, orchestrationsByInitiativeId)

      // If an orchestrator is registered, it is told to pause whether or not the store write
      // succeeded. It stays in the map so Resume can reach it later.
      case Pause(initiativeId, replyTo) =>
        updateStatus(initiativeId, InitiativeStatus.Paused, notifyRefByOwner, replyTo)
        orchestrationsByInitiativeId.get(initiativeId).foreach { ref =>
          ref ! OrchestratorEvents.Pause("User requested pause")
        }
        Behaviors.same

      // The reply goes out before the orchestrator is resumed or started. A failed write sends
      // neither message.
      case Resume(initiativeId, replyTo) =>
        store.updateStatus(initiativeId, InitiativeStatus.Active) match
          case Success(_) =>
            logger.info("Updated initiative {} status to {}", initiativeId, InitiativeStatus.Active)
            val initiativeOpt = store.findInitiative(initiativeId).toOption.flatten
            initiativeOpt.foreach { initiative =>
              notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Active))
            }
            replyTo ! StatusResult(true)
            // A registered orchestrator gets Resume. With none registered, the StartOrchestration
            // handler loads the initiative and spawns one, provided a cognition provider and a
            // conversation manager are configured.
            orchestrationsByInitiativeId.get(initiativeId) match
              case Some(ref) =>
                ref ! OrchestratorEvents.Resume()
              case None =>
                // If no actor exists yet, start it now.
                context.self ! StartOrchestration(initiativeId)
          case Failure(e) =>
            logger.error("Failed to update initiative status: {}", e.getMessage, e)
            replyTo ! StatusResult(false, Some(e.getMessage))
        Behaviors.same

      case Cancel(initiativeId, replyTo) =>
        // Once an orchestrator is registered, it is cancelled and dropped from the map, and the
        // caller's reply reflects whether the store write succeeded. Only the path without an
        // orchestrator leaves the reply to updateStatus.
        orchestrationsByInitiativeId.get(initiativeId) match
          case Some(ref) =>
            store.updateStatus(initiativeId, InitiativeStatus.Cancelled) match
              case Success(_) =>
                logger.info("Updated initiative {} status to {}", initiativeId, InitiativeStatus.Cancelled)
                val initiativeOpt = store.findInitiative(initiativeId).toOption.flatten
                initiativeOpt.foreach { initiative =>
                  notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Cancelled))
                }
                replyTo ! StatusResult(true)
              case Failure(e) =>
                logger.error("Failed to update initiative status: {}", e.getMessage, e)
                replyTo ! StatusResult(false, Some(e.getMessage))

            // The orchestrator gets Cancel and is removed from the map even when the status write
            // failed.
            ref ! OrchestratorEvents.Cancel("User requested cancellation")
            createBehavior(notifyRefByOwner, orchestrationsByInitiativeId - initiativeId)
          case None =>
            updateStatus(initiativeId, InitiativeStatus.Cancelled, notifyRefByOwner, replyTo)
            Behaviors.same
        end match

      // The orchestrator is cancelled and removed before deleteInitiative runs, and stays removed
      // even if the delete fails.
      case Delete(initiativeId, replyTo) =>
        val remaining = orchestrationsByInitiativeId.get(initiativeId) match
          case Some(ref) =>
            ref ! OrchestratorEvents.Cancel("Initiative deleted")
            orchestrationsByInitiativeId - initiativeId
          case None =>
            orchestrationsByInitiativeId
        end remaining
        deleteInitiative(initiativeId, replyTo)
        createBehavior(notifyRefByOwner, remaining)

      // A store failure is answered with GetResult(None), the same as an unknown id.
      case Get(initiativeId, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(initiativeOpt) =>
            replyTo ! GetResult(initiativeOpt)
          case Failure(e) =>
            logger.debug("Failed to get initiative [initiativeId={}, error={}]", initiativeId, e.getMessage)
            logger.error("Failed to get initiative", e)
            replyTo ! GetResult(None)
        Behaviors.same

      // statusStr, limit and offset are passed to the store as given, and this handler does not
      // check them.
      case ListInitiatives(publicKey, statusStr, limit, offset, replyTo) =>
        store.listInitiatives(publicKey, statusStr, limit, offset) match
          case Success(initiatives) =>
            replyTo ! ListResult(initiatives)
          case Failure(e) =>
            logger.error("Failed to list initiatives: {}", e.getMessage, e)
            replyTo ! ListResult(List.empty)
        Behaviors.same

      // Checks run in this order: priority range, then phases. The first failure is answered at
      // once, and nothing is stored.
      case Create(publicKey, phases, title, description, schedule, replyTo, attachments, personaId, priority, knowledgeIds, templateId) =>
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
                // Ids are random UUID strings, so every Create, including scheduled and triggered
                // child runs, yields a new initiative.
                val initiativeId = UUID.randomUUID().toString
                val base = Initiative.createNewInitiative(initiativeId, publicKey, phases, title, description, attachments)
                // A missing priority defaults to 1. The later ceiling check receives the original
                // None and skips.
                val resolvedPriority = priority.getOrElse(1)
                // Only scheduled initiatives get schedule state: nextRunAt computed from now and
                // all counters at zero. Example: a Create with a schedule gets Some(state) and
                // waits for CheckSchedules instead of starting.
                val scheduleState = schedule.map { s =>
                  ScheduleState(
                    nextRunAt = Some(s.nextRunTime(Instant.now())),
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
                  templateId = templateId
                )
                // Persisting continues once the ceiling lookup answers; one-time initiatives start right away.
                resolveOwnerPriorityCeiling(publicKey, ceiling => PersistValidatedCreate(initiative, schedule.isEmpty, priority, ceiling, replyTo))
                Behaviors.same

      // This runs as a separate message after resolveOwnerPriorityCeiling answers, so other
      // messages may be handled between the checks in Create and this save. startOrchestration is
      // true only when no schedule was given.
      case PersistValidatedCreate(initiative, startOrchestration, priority, ceiling, replyTo) =>
        // The ceiling check is the last gate. On success the reply is sent before
        // StartOrchestration is self-sent. The status stays as createNewInitiative set it, because
        // StartOrchestration does not write a status.
        validatePriorityCeiling(initiative.publicKey, priority, ceiling) match
          case Some(error) =>
            replyTo ! CreateResult(None, Some(error))
          case None =>
            store.saveInitiative(initiative) match
              case Success(_) =>
                logger.info(
                  s"Created ${if startOrchestration then "initiative" else "scheduled initiative"} " +
                    s"${initiative.id} for user ${initiative.publicKey}: ${initiative.phases.headOption.map(_.goal).getOrElse(initiative.title).take(50)}"
                )
                if initiative.knowledgeIds.nonEmpty then
                  logger.debug("Initiative {} carries {} pre-selected knowledge item IDs", initiative.id, initiative.knowledgeIds.size)
                // The owner's ref receives the new initiative whether or not it starts now.
                notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiative.id, initiative))
                replyTo ! CreateResult(Some(initiative), None)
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

      // Unlike Resume, this sends no message to an existing orchestrator. Because of the
      // StartOrchestration guard, a repeated Start only rewrites the status.
      case Start(initiativeId, replyTo) =>
        store.updateStatus(initiativeId, InitiativeStatus.Active) match
          case Success(_) =>
            logger.info("Updated initiative {} status to {}", initiativeId, InitiativeStatus.Active)
            val initiativeOpt = store.findInitiative(initiativeId).toOption.flatten
            initiativeOpt.foreach { initiative =>
              notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeStatusNotification(initiativeId, InitiativeStatus.Active))
            }
            replyTo ! StatusResult(true)
            context.self ! StartOrchestration(initiativeId)
          case Failure(e) =>
            logger.error("Failed to update initiative status: {}", e.getMessage, e)
            replyTo ! StatusResult(false, Some(e.getMessage))
        Behaviors.same

      // The text comes from describeInitiative. An unknown id and a failed read are both reported
      // through error.
      case GetSummary(initiativeId, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(Some(initiative)) =>
            val summary = describeInitiative(initiative)
            replyTo ! SummaryResult(Some(summary), None)
          case Success(None) =>
            replyTo ! SummaryResult(None, Some("Initiative not found"))
          case Failure(e) =>
            replyTo ! SummaryResult(None, Some(e.getMessage))
        Behaviors.same

      // Partial counts as Completed. updateOutcome runs first and updateStatus only if it
      // succeeded, so a failed outcome write leaves the old status.
      case CompleteInitiative(initiativeId, outcome) =>
        val finalStatus = outcome.status match
          case OutcomeStatus.Success   => InitiativeStatus.Completed
          case OutcomeStatus.Partial   => InitiativeStatus.Completed
          case OutcomeStatus.Failed    => InitiativeStatus.Failed
          case OutcomeStatus.Cancelled => InitiativeStatus.Cancelled
        store.updateOutcome(initiativeId, outcome).flatMap(_ => store.updateStatus(initiativeId, finalStatus)) match
          case Success(_) =>
            val initiativeOpt = store.findInitiative(initiativeId).toOption.flatten
            initiativeOpt.foreach { initiative =>
              notifyRefByOwner.get(initiative.publicKey).foreach(ref => ref ! InitiativeUpdatedNotification(initiativeId, initiative))
            }
          case Failure(e) =>
            logger.debug("Failed to complete initiative {}: {}", initiativeId, e.getMessage)
        // The entry is removed whatever the store result, and the orchestrator is sent no message
        // here.
        createBehavior(notifyRefByOwner, orchestrationsByInitiativeId - initiativeId)

      // The map check prevents a second spawn, which also matters because the names of a Pekko
      // actor's children must be unique.
      case StartOrchestration(initiativeId) =>
        if orchestrationsByInitiativeId.contains(initiativeId) then
          logger.debug("Orchestrator already exists for initiative {}, skipping spawn", initiativeId)
          Behaviors.same
        else
          store.findInitiative(initiativeId) match
            case Success(Some(initiative)) =>
              (config.cognitionProvider, config.conversationManager) match
                case (Some(provider), Some(conversationManager)) =>
                  logger.info("Starting orchestration for initiative {}", initiativeId)
                  // The orchestrator is restarted on failure up to 3 times within 5 minutes;
                  // beyond that Pekko stops it. Its map entry stays until Cancel, Delete or
                  // CompleteInitiative removes it.
                  val orchestratorBehavior = Behaviors.supervise(
                    OrchestratorActor(context.self, config, provider, conversationManager)
                  )
                  val restartStrategy = SupervisorStrategy.restart
                    .withLimit(3, Duration.ofMinutes(5L))
                    .withLoggingEnabled(true)
                  val orchestrator = context.spawn(
                    orchestratorBehavior.onFailure(restartStrategy),
                    s"orchestrator-$initiativeId"
                  )
                  // Start hands over the initiative as loaded just now. context.self was passed to
                  // the orchestrator's constructor above.
                  orchestrator ! OrchestratorEvents.Start(initiative)
                  createBehavior(notifyRefByOwner, orchestrationsByInitiativeId + (initiativeId -> orchestrator))
                // Without a cognition provider or conversation manager nothing is spawned, and the
                // stored status is left unchanged.
                case _ =>
                  logger.debug("Cannot start orchestration for {} - no cognition provider or conversation manager configured", initiativeId)
                  Behaviors.same
            case Success(None) =>
              logger.debug("Cannot start orchestration - initiative not found [initiativeId={}]", initiativeId)
              logger.warn("Cannot start orchestration - initiative not found")
              Behaviors.same
            case Failure(e) =>
              logger.error("Failed to load initiative for orchestration: {}", e.getMessage, e)
              Behaviors.same

      // Only an initiative that already has a schedule may change it.
      case UpdateSchedule(initiativeId, schedule, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(Some(initiative)) =>
            initiative.schedule match
              case Some(_) =>
                // All counters restart at zero, unlike UpdateScheduled, which keeps them. The two
                // writes are chained with flatMap, so the state is written only if the schedule
                // was.
                val nextRun = schedule.nextRunTime(Instant.now())
                val freshState = ScheduleState(
                  nextRunAt = Some(nextRun),
                  runCount = 0,
                  successCount = 0,
                  failureCount = 0
                )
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

      case UpdateScheduled(initiativeId, title, description, schedule, phases, replyTo, personaId, priority, knowledgeIds) =>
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
              // The range check happens now. As in Create, the ceiling check waits for the
              // SessionManager reply.
              validatePriority(initiative.publicKey, priority) match
                case Some(error) =>
                  replyTo ! UpdateScheduledResult(None, Some(error))
                  Behaviors.same
                case None =>
                  val newDescription = description.orElse(initiative.description)
                  val (newSchedule, newScheduleState) = schedule match
                    case Some(s) =>
                      val nextRun = s.nextRunTime(Instant.now())
                      // Unlike UpdateSchedule, this keeps the counters and only recomputes
                      // nextRunAt from now. An initiative without prior state starts from
                      // freshScheduleState.
                      val state = initiative.scheduleState.getOrElse(freshScheduleState)
                      (Some(s), Some(state.copy(nextRunAt = Some(nextRun))))
                    case None =>
                      (initiative.schedule, initiative.scheduleState)
                  // Some(Nil) and None both keep the stored phases, while a non-empty Some(list)
                  // replaces them through toPhases.
                  val newPhases = phases match
                    case Some(list) =>
                      if list.nonEmpty then list.toPhases else initiative.phases
                    case None =>
                      initiative.phases
                  // Title and priority fall back to their stored values. Description does the same
                  // through orElse, since it is itself an Option.
                  val newTitle = title.getOrElse(initiative.title)
                  val newPriority = priority.getOrElse(initiative.priority)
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
                  // The save happens later, in PersistValidatedUpdate, with this snapshot, which
                  // then replaces the whole stored record.
                  resolveOwnerPriorityCeiling(initiative.publicKey, ceiling => PersistValidatedUpdate(updated, priority, ceiling, replyTo))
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

      // A requested priority of None skips the ceiling check, and save failures come back as
      // InternalError.
      case PersistValidatedUpdate(updated, priority, ceiling, replyTo) =>
        validatePriorityCeiling(updated.publicKey, priority, ceiling) match
          case Some(error) =>
            replyTo ! UpdateScheduledResult(None, Some(error))
          case None =>
            store.saveInitiative(updated) match
              case Success(_) =>
                logger.info("Updated scheduled initiative {}", updated.id)
                replyTo ! UpdateScheduledResult(Some(updated), None)
              case Failure(e) =>
                logger.debug("Failed to update scheduled initiative [initiativeId={}, error={}]", updated.id, e.getMessage)
                logger.error("Failed to update scheduled initiative", e)
                replyTo ! UpdateScheduledResult(None, Some(HeftyError.InternalError(e.getMessage)))
        Behaviors.same

      // Unknown ids and read failures are answered here. Otherwise the reply is sent before the
      // child is created.
      case TriggerNow(initiativeId, replyTo) =>
        store.findInitiative(initiativeId) match
          case Success(Some(initiative)) =>
            initiative.schedule match
              case Some(_) =>
                // The reply goes out before spawnChildRun, so it confirms only that a run was
                // requested. Scheduled initiatives are triggered even while an orchestrator is
                // registered; only one-time ones are refused then.
                replyTo ! TriggerResult(Some(initiativeId), None)
                logger.info("Triggering scheduled initiative {} now", initiativeId)
                spawnChildRun(initiativeId, initiative)
                Behaviors.same
              case None =>
                // A one-time initiative with a registered orchestrator is refused, so a running or
                // paused run is not duplicated.
                if orchestrationsByInitiativeId.contains(initiativeId) then
                  replyTo ! TriggerResult(
                    None,
                    Some("Initiative is currently running or paused; wait for it to finish or cancel it first")
                  )
                  Behaviors.same
                else
                  replyTo ! TriggerResult(Some(initiativeId), None)
                  logger.info("Re-running one-time initiative {} as a fresh child run", initiativeId)
                  spawnChildRun(initiativeId, initiative)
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
              // Logged only when at least one active scheduled initiative exists.
              logger.info("Restoring schedule state for {} active scheduled initiative(s)", initiatives.size)
              // IntRef sums repairScheduleState's 1/0 results across the foreach. The total is
              // logged only when above zero.
              val repaired = IntRef.create(0)
              initiatives.foreach { initiative =>
                // Only initiatives without a computed next run need their schedule state repaired.
                if initiative.scheduleState.isEmpty || initiative.scheduleState.flatMap(_.nextRunAt).isEmpty then
                  initiative.schedule.foreach(schedule => repaired.elem += repairScheduleState(initiative, schedule))
              }
              if repaired.elem > 0 then
                logger.info("Repaired schedule state for {} initiative(s)", repaired.elem)
          case Failure(e) =>
            logger.error("Failed to load active scheduled initiatives for restoration: {}", e.getMessage, e)
        // CheckSchedules is sent even when listing failed, so due runs are still checked once
        // after a restore.
        context.self ! CheckSchedules()
        Behaviors.same

      // Each due initiative starts its own self-ask of Create. The results come back later as
      // RecordScheduleExecution messages, one per initiative.
      case _: CheckSchedules =>
        store.listDueSchedules(Instant.now()) match
          case Success(due) =>
            due.foreach(initiative => executeDueInitiative(initiative))
          case Failure(e) =>
            logger.error("Failed to check schedules: {}", e.getMessage, e)
        Behaviors.same

      case RecordScheduleExecution(initiativeId, success) =>
        // "running" means the child initiative was created; "failed" means creation failed or
        // timed out. The third field is left None, and the same success flag is passed to
        // recordRun.
        val execution = ExecutionHistory(initiativeId, Instant.now(), None, if success then "running" else "failed")
        store.recordRun(initiativeId, execution, success) match
          case Success(_) =>
            logger.info("Recorded schedule execution for initiative {} (success={})", initiativeId, success)
          case Failure(e) =>
            logger.debug("Failed to record execution [initiativeId={}, error={}]", initiativeId, e.getMessage)
            logger.error("Failed to record execution", e)
        Behaviors.same

    }
}
