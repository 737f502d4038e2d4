import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.ActorRef

// === Actor for Initiative State Management ===
object InitiativeActor extends LazyLogging {
  /**
   * Sealed, so every command must be declared in this file and the compiler can check matches on
   * Command for exhaustiveness.
   */
  sealed trait Command

  case class TriggerResult(initiativeId: Option[String], error: Option[String])

  case class TriggerNow(initiativeId: String, replyTo: ActorRef[TriggerResult]) extends Command

  /**
   * Carries no replyTo, so the sender gets no acknowledgement.
   */
  case class UnregisterNotifyRef(publicKey: String) extends Command

  /**
   * Private, so only code inside InitiativeActor can build this command; outside callers go
   * through Start, Resume or TriggerNow.
   */
  private case class StartOrchestration(initiativeId: String) extends Command

  case class SummaryResult(summary: Option[String], error: Option[String])

  case class UpdatePhaseState(
    initiativeId: String,
    phaseIndex: Int,
    status: Option[InitiativePhaseStatus],
    outcome: Option[InitiativeOutcome],
    plan: Option[InitiativePlan],
    progress: Option[InitiativeProgress]
  ) extends Command

  case class UpdateConversationId(initiativeId: String, conversationId: String) extends Command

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

  case class UpdateScheduledResult(initiative: Option[Initiative], error: Option[HeftyError])

  /**
   * Error defaults to None, so a success reply needs only the flag.
   */
  case class StatusResult(success: Boolean, error: Option[String] = None)

  case class UpdateSchedule(initiativeId: String, schedule: InitiativeSchedule, replyTo: ActorRef[StatusResult])
    extends Command

  case class Search(publicKey: String, query: String, limit: Int, replyTo: ActorRef[SearchResult]) extends Command

  case class SearchResult(initiatives: List[Initiative])

  case class Resume(initiativeId: String, replyTo: ActorRef[StatusResult]) extends Command

  case class Start(initiativeId: String, replyTo: ActorRef[StatusResult]) extends Command

  case class RestoreSchedules() extends Command

  /**
   * Does not extend Command, so it cannot be sent as a message of this protocol.
   */
  case object ScheduleCheckKey

}
