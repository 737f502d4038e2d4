package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Encoder
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{Behavior, SupervisorStrategy}

import java.time.Duration
import scala.concurrent.duration.*

/**
 * Initiative manager factory with timer-based schedule checking and supervision.
 */
object InitiativeManagerActor extends LazyLogging:

  import InitiativeActor.*

  /**
   * These aliases let callers reach InitiativeActor's companions as InitiativeManagerActor.Create
   * and so on.
   */
  val Create: CreateCompanion.type = CreateCompanion
  val Get: GetCompanion.type = GetCompanion
  val ListInitiatives: ListInitiativesCompanion.type = ListInitiativesCompanion
  val Search: SearchCompanion.type = SearchCompanion
  val Start: StartCompanion.type = StartCompanion
  val Pause: PauseCompanion.type = PauseCompanion
  val Resume: ResumeCompanion.type = ResumeCompanion
  val Cancel: CancelCompanion.type = CancelCompanion
  val Delete: DeleteCompanion.type = DeleteCompanion
  val GetSummary: GetSummaryCompanion.type = GetSummaryCompanion
  val AddActivity: AddActivityCompanion.type = AddActivityCompanion
  val UpdateConversationId: UpdateConversationIdCompanion.type = UpdateConversationIdCompanion
  val UpdatePhaseState = InitiativeActor.UpdatePhaseState
  val CompleteInitiative: CompleteInitiativeCompanion.type = CompleteInitiativeCompanion
  val RegisterNotifyRef: RegisterNotifyRefCompanion.type = RegisterNotifyRefCompanion
  val UnregisterNotifyRef: UnregisterNotifyRefCompanion.type = UnregisterNotifyRefCompanion
  val StartOrchestration: StartOrchestrationCompanion.type = StartOrchestrationCompanion
  val PauseForNoProgress: PauseForNoProgressCompanion.type = PauseForNoProgressCompanion
  val NoProgressReport: NoProgressReportCodec.type = NoProgressReportCodec
  val UpdateSchedule = InitiativeActor.UpdateSchedule
  val UpdateScheduled: UpdateScheduledFactory.type = UpdateScheduledFactory
  val TriggerNow: TriggerNowCompanion.type = TriggerNowCompanion
  /**
   * The internal schedule and persistence messages are kept private so this object does not expose
   * them.
   */
  private val CheckSchedules: CheckSchedulesCompanion.type = CheckSchedulesCompanion
  private val RecordScheduleExecution: RecordScheduleExecutionCompanion.type = RecordScheduleExecutionCompanion
  private val RestoreSchedules: RestoreSchedulesCompanion.type = RestoreSchedulesCompanion
  private val PersistValidatedCreate: PersistValidatedCreateCompanion.type = PersistValidatedCreateCompanion
  private val PersistValidatedUpdate: PersistValidatedUpdateCompanion.type = PersistValidatedUpdateCompanion
  val CreateResult: CreateResultCompanion.type = CreateResultCompanion
  val GetResult: GetResultCompanion.type = GetResultCompanion
  val ListResult: ListResultCompanion.type = ListResultCompanion
  val SearchResult: SearchResultCompanion.type = SearchResultCompanion
  val StatusResult: StatusResultCompanion.type = StatusResultCompanion
  val SummaryResult: SummaryResultCompanion.type = SummaryResultCompanion
  val UpdateScheduledResult: UpdateScheduledResultCompanion.type = UpdateScheduledResultCompanion
  val TriggerResult: TriggerResultCompanion.type = TriggerResultCompanion
  val ManagerConfig: ManagerConfigCompanion.type = ManagerConfigCompanion

  /**
   * Behavior for the initiative manager.
   * @param store
   *   The initiative store
   * @param config
   *   Manager configuration
   */
  def manager(
      store: InitiativeStore,
      config: InitiativeConfig
  ): Behavior[Command] =
    Behaviors.withTimers { scheduler =>
      // With a fixed delay, each check starts one minute after the previous one, so slow checks
      // never pile up. The first check runs a minute after start.
      scheduler.startTimerWithFixedDelay(
        ScheduleCheckKey,
        CheckSchedules(),
        1.minute
      )
      // Supervision wraps setup, so every restart reruns setup. That builds a new InitiativeActor
      // and sends RestoreSchedules again.
      val behavior = Behaviors.supervise(
        Behaviors.setup[Command] { context =>
          // Restore schedules on startup
          context.self ! RestoreSchedules()

          // Create actor instance
          val actor = new InitiativeActor(context, store, config)
          // Both maps start empty here. Whatever they held before a restart is lost.
          actor.createBehavior(Map.empty, Map.empty)
        }
      )
      // Apply supervision with restart strategy
      val strategy: SupervisorStrategy = SupervisorStrategy
        .restart
        .withLimit(maxNrOfRetries = 5, withinTimeRange = Duration.ofMinutes(1))
        .withLoggingEnabled(enabled = true)
      // Up to 5 restarts are allowed within one minute. A failure beyond that limit stops the
      // actor instead of restarting it.
      behavior.onFailure(strategy)
    }

  /** Encoders for a String, two Ints, an Option[String] and a List[String] */
  def summaryEncoders: List[Encoder[?]] = List(
    summon[Encoder[String]],
    summon[Encoder[Int]],
    summon[Encoder[Int]],
    summon[Encoder[Option[String]]],
    summon[Encoder[List[String]]]
  )
end InitiativeManagerActor
