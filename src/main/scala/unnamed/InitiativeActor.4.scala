package unnamed

import hefty.core.cognition.{CognitionProvider, InstrumentInfo}
import hefty.core.common.HeftyError
import hefty.core.session.SessionManager
import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import unnamed.ConversationProtocol.ConversationCommand
import org.apache.pekko.actor.typed.ActorRef

import java.nio.file.Path

/** Commands, results and configuration of the initiative manager. */
object InitiativeActor {

  // ============================================
  // Commands
  // ============================================

  sealed trait Command

  // CRUD Operations
  final case class PersistValidatedCreate(
    initiative: Initiative,
    startOrchestration: Boolean,
    requestedPriority: Option[Int],
    ceiling: Option[Int],
    replyTo: ActorRef[CreateResult],
  ) extends Command
  final case class Get(initiativeId: String, replyTo: ActorRef[GetResult])        extends Command
  /**
   * The target initiative is identified only through `updated`, since this command has no separate
   * id field.
   */
  final case class PersistValidatedUpdate(
    updated: Initiative,
    requestedPriority: Option[Int],
    ceiling: Option[Int],
    replyTo: ActorRef[UpdateScheduledResult],
  ) extends Command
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
   * Unlike CreateResult this has no error field, so None is the only signal that nothing came
   * back.
   */
  final case class GetResult(initiative: Option[Initiative])
  /**
   * Only the requested page is returned, with no total count, so callers cannot work out how many
   * pages exist.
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
   * The given sits in the companion object, so it is found through implicit scope without an
   * import wherever a NoProgressReport is encoded.
   */
  object NoProgressReport {
    /**
     * Configuration.default keeps field names exactly as declared, so renaming a field changes the
     * JSON keys. Circe writes a None lastReplanReasoning as null unless the printer drops nulls.
     */
    given Encoder[NoProgressReport] =
      ConfiguredEncoder.derived[NoProgressReport](using Configuration.default)
  }
}
