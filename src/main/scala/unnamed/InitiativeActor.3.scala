package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import hefty.core.session.SessionManager
import io.circe.{Encoder, Json}

import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.Comparator
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*
import scala.util.{Failure, Success}

object InitiativeActor {

  // Message types
  sealed trait Command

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

  final case class AddActivity(initiativeId: String, activity: InitiativeActivity) extends Command

  final case class Cancel(initiativeId: String, replyTo: ActorRef[StatusResult]) extends Command

  final case class CheckSchedules() extends Command

  final case class CompleteInitiative(initiativeId: String, outcome: InitiativeOutcome) extends Command

  private def validatePhases(phases: List[InitiativePhase]): Option[HeftyError.InvalidParams] =
    // The null check must come before trim, otherwise a null goal throws instead of being
    // reported. A whitespace-only goal counts as blank.
    if (phases.isEmpty) Some(HeftyError.InvalidParams("phases must contain at least one phase"))
    else if (phases.exists(phase => phase.goal == null || phase.goal.trim.isEmpty))
      Some(HeftyError.InvalidParams("every phase must have a non-blank goal"))
    else None

  /**
   * This keeps identity, goal, description, order, instruments, persona and knowledge. The status
   * is reset to Pending, progress to empty, and the two optional fields to None.
   */
  private def pendingPhase(phase: InitiativePhase): InitiativePhase =
    InitiativePhase(
      phase.id,
      phase.goal,
      phase.description,
      InitiativePhaseStatusValues.Pending,
      None,
      InitiativeProgressCodec.getEmpty,
      None,
      phase.order,
      phase.instruments,
      phase.personaId,
      phase.knowledgeIds)

  private def describeInitiative(initiative: Initiative): String = {
    // A status outside these five throws a MatchError.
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
      if (initiative.phases.isEmpty) "No phases"
      else initiative.phases.zipWithIndex.map { case (phase, index) =>
          s"${index + 1}. ${phase.goal}"
        }.mkString("\n")
    // The plan and outcome sections appear only when present. Example: "Progress: 40% complete
    // (2/5 activities)".
    s"Initiative \"${initiative.title}\" $statusText.\n\nPhases:\n$phasesText\n\nProgress: $progressText$planText$outcomeText"
  }

}

/**
 * Handles initiative commands: scheduled execution, status updates,
 * deletion with conversation cleanup, and priority validation.
 */
class InitiativeActor extends LazyLogging {
  import InitiativeActor._

  private def deadLetterRef: ActorRef[Any] = context.system.ignoreRef

  private def fallbackOne: Int = 1

  private def titleOf(initiative: Initiative): String = initiative.title

  private def initiativeTitle(initiative: Initiative): String = initiative.title

  private def emptyText: String = ""

  private def blankText: String = ""

  private def descriptionOf(initiative: Initiative): Option[String] = initiative.description

  private def priorityOf(initiative: Initiative): Int = initiative.priority

  private def freshScheduleState: ScheduleState = ScheduleState.create()

  /** Recompute nextRunAt for a schedule; returns 1 when the repaired state was stored, else 0. */
  private def repairScheduleState(
    initiative: Initiative,
    schedule: InitiativeSchedule): Int = {
    // The next run is computed from the current time, not from lastRunAt. Counters and recent
    // executions are carried over, or start fresh when there is no state.
    val nextRunAt = InitiativeScheduleInstances.nextRunTime(schedule, Instant.now())
    val existing = initiative.scheduleState.getOrElse(freshScheduleState)
    val repaired = ScheduleState.create(
      lastRunAt = existing.lastRunAt,
      nextRunAt = Some(nextRunAt),
      runCount = existing.runCount,
      successCount = existing.successCount,
      failureCount = existing.failureCount,
      recentExecutions = existing.recentExecutions
    )
    store.updateScheduleState(initiative.id, repaired) match {
      case Success(_) =>
        logger.info(
          "Repaired schedule state for initiative {}: nextRunAt={}",
          initiative.id,
          nextRunAt: Any
        )
        // The 1/0 result lets a caller sum how many schedules were repaired.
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

  private def executeDueInitiative(initiative: Initiative): Unit =
    initiative.schedule match {
      // An initiative without a schedule is ignored.
      case None => ()
      case Some(_) =>
        logger.info("Executing due scheduled initiative {}", initiative.id)
        implicit lazy val timeout: Timeout = Timeout(30.seconds)
        // The due run goes through the normal Create path by asking self, with templateId set to
        // the scheduled initiative's id. Schedule is left at its default of None, so the new run
        // is not itself scheduled. Phases are passed as stored, without being reset to pending.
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
          // Every outcome, including a 30-second timeout, maps to a RecordScheduleExecution
          // delivered back to this actor. A reply with no initiative counts as a failure even when
          // it carries no error.
          case Success(result) =>
            result.initiative match {
              case Some(_) =>
                RecordScheduleExecution(initiative.id, success = true)
              case None =>
                result.error match {
                  case Some(err) =>
                    logger.debug(
                      "Failed to auto-execute initiative [initiativeId={}, error={}]",
                      initiative.id,
                      err.message
                    )
                    // The id and error text go only to debug; the warn line carries no details.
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

  private def validatePriority(
    owner: String,
    priority: Option[Int]): Option[HeftyError.InvalidParams] =
    // The accepted range is 1 to 100 inclusive, so 0, negatives and 101 are rejected. A missing
    // priority is not checked here.
    priority
      .filter(p => p <= 0 || p > 100)
      .map { p =>
        logger.debug(
          "Rejected initiative priority outside 1-100 range [priority={}, owner={}]",
          p: Any,
          owner
        )
        logger.warn("Rejected initiative priority outside 1-100 range")
        HeftyError.InvalidParams("initiative priority must be between 1 and 100")
      }

  /** Reject a per-initiative priority that exceeds the owner's priority ceiling. */
  private def validatePriorityCeiling(
    owner: String,
    priority: Option[Int],
    priorityCeiling: Option[Int]): Option[HeftyError.InvalidParams] =
    priority.flatMap { p =>
      // A priority equal to the ceiling passes; only a strictly greater one is rejected. For
      // example, priority 80 with ceiling 50 gives "initiative priority 80 exceeds owner priority
      // ceiling 50". If either the priority or the ceiling is None, no error is returned.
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
    config.sessionManager match {
      case Some(sessionManager) =>
        implicit lazy val timeout: Timeout = Timeout(3.seconds)
        context.ask(
          sessionManager,
          (replyTo: ActorRef[SessionManager.GetUserRolesResult]) =>
            SessionManager.GetUserRoles(owner, replyTo)
        ) {
          // Only a GetUserRolesSuccess reply yields a ceiling. Any other reply, a failed ask or
          // the 3-second timeout all resume with None, which turns off the ceiling check.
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
        // Without a session manager the resumed command is still sent to self as a message rather
        // than handled inline. Callers therefore always continue in a later message, whether or
        // not the ask path is taken.
        context.self ! resume(None)
    }

  private def updateStatus(
    initiativeId: String,
    status: InitiativeStatus,
    notifiers: Map[String, ActorRef[InitiativeNotification]],
    replyTo: ActorRef[StatusResult]): Unit =
    store.updateStatus(initiativeId, status) match {
      case Success(_) =>
        logger.info("Updated initiative {} status to {}", initiativeId, status)
        // A notification is sent only after a successful status write, and only if the owner's
        // publicKey has a notifier. If the re-read fails or finds nothing, the notification is
        // skipped but success is still replied.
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
    store.findInitiative(initiativeId) match {
      case Success(Some(i)) =>
        val reportJson = Json.obj("noProgressReport" -> summon[Encoder[NoProgressReport]].apply(report))
        // With no metadata, the report object becomes the whole metadata. Otherwise deepMerge
        // keeps the other keys and merges into an existing "noProgressReport" object, so fields an
        // older report had and the new one lacks remain.
        val updatedMetadata = i.metadata.fold(reportJson)(_.deepMerge(reportJson))
        // Every field is copied except metadata, and updatedAt keeps its previous value.
        val updated = Initiative.create(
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
      // This covers both a failed lookup and a missing initiative; both are logged as not found.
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

      // No conversation cleanup is possible here because there is no record to read a
      // conversationId from. The reply reflects only the store delete.
      case Success(None) =>
        // Initiative doesn't exist in store — just try to delete anyway
        store.deleteInitiative(initiativeId) match {
          case Success(_) => replyTo ! StatusResult(success = true)
          case Failure(e) =>
            replyTo ! StatusResult(success = false, error = Some(e.getMessage))
        }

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
      case (Some(cs), Some(dd)) =>
        // This also catches exceptions thrown outside the Try results. A cleanup error is only
        // logged and never stops the initiative deletion.
        try {
          // Look up conversation to get the title for directory deletion
          val conversationTitle =
            // The title is read before deleteConversation because that call removes the record the
            // title comes from. The title is needed to locate the directory.
            cs.findConversation(conversationId).toOption.flatten.map(_.title)

          // Delete the conversation from the store
          cs.deleteConversation(conversationId) match {
            case Success(directiveIds) =>
              // Delete the conversation directory
              conversationTitle match {
                case Some(title) =>
                  ConversationDirectories.deleteConversation(dd, title, conversationId) match {
                    case Failure(e) =>
                      logger.warn("Failed to delete conversation directory: {}", e.getMessage)
                    case _ => ()
                  }
                // No title means the record was missing or its lookup failed, so the directory is
                // found by conversation id instead.
                case None =>
                  // Conversation not in store — search for its directory as fallback
                  ConversationDirectories.findConversationDir(dd, conversationId) match {
                    case Some(dir) =>
                      try {
                        // The paths are deleted deepest first (reverse order), so files and
                        // subdirectories are removed before their parent. Files.delete fails on a
                        // non-empty directory. A failure partway through leaves the remaining
                        // paths in place.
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
              logger.debug(
                "Deleted initiative conversation {} ({} activities)",
                conversationId,
                directiveIds.size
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
    // This is the same Create-via-self path as a scheduled run, but each phase is rebuilt through
    // pendingPhase first. The execution is recorded against the template's id, not the child's.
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

}
