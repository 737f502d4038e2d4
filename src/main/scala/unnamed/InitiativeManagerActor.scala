/*
 * Builds the initiative manager actor and re-exports the message and result names of
 * InitiativeActor so callers can reach them through this object. The manager behavior wraps a
 * supervised InitiativeActor in a one-minute timer that sends it CheckSchedules. On each start or
 * restart, the actor first queues RestoreSchedules to itself, so schedule restoration is handled
 * before any schedule check the timer later delivers.
 */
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
   * Aliases point at the same values as their InitiativeActor counterparts, so a message built
   * through either name is the same command.
   */
  val Create = InitiativeActor.Create
  val Get = InitiativeActor.Get
  val ListInitiatives = InitiativeActor.ListInitiatives
  val Search = InitiativeActor.Search
  val Start = InitiativeActor.Start
  val Pause = InitiativeActor.Pause
  val Resume = InitiativeActor.Resume
  val Cancel = InitiativeActor.Cancel
  val Delete = InitiativeActor.Delete
  val GetSummary = InitiativeActor.GetSummary
  val AddActivity = InitiativeActor.AddActivity
  val UpdateConversationId = InitiativeActor.UpdateConversationId
  val UpdatePhaseState = InitiativeActor.UpdatePhaseState
  val CompleteInitiative = InitiativeActor.CompleteInitiative
  val RegisterNotifyRef = InitiativeActor.RegisterNotifyRef
  val UnregisterNotifyRef = InitiativeActor.UnregisterNotifyRef
  val PauseForNoProgress = InitiativeActor.PauseForNoProgress
  val NoProgressReport = InitiativeActor.NoProgressReport
  val UpdateSchedule = InitiativeActor.UpdateSchedule
  val UpdateScheduled = InitiativeActor.UpdateScheduled
  val TriggerNow = InitiativeActor.TriggerNow
  private val CheckSchedules = InitiativeActor.CheckSchedules
  private val RecordScheduleExecution = InitiativeActor.RecordScheduleExecution
  private val RestoreSchedules = InitiativeActor.RestoreSchedules
  private val PersistValidatedCreate = InitiativeActor.PersistValidatedCreate
  private val PersistValidatedUpdate = InitiativeActor.PersistValidatedUpdate
  /**
   * Result aliases let code that asks the manager for a reply match on these names without
   * importing InitiativeActor.
   */
  val CreateResult = InitiativeActor.CreateResult
  val GetResult = InitiativeActor.GetResult
  val ListResult = InitiativeActor.ListResult
  val SearchResult = InitiativeActor.SearchResult
  val StatusResult = InitiativeActor.StatusResult
  val SummaryResult = InitiativeActor.SummaryResult
  val UpdateScheduledResult = InitiativeActor.UpdateScheduledResult
  val TriggerResult = InitiativeActor.TriggerResult
  val ManagerConfig = InitiativeActor.ManagerConfig

  /**
   * Behavior for the initiative manager.
   * @param store
   *   The initiative store
   * @param config
   *   Manager configuration
   */
  def manager(
      store: InitiativeStore,
      config: ManagerConfig
  ): Behavior[Command] =
    // ScheduleCheckKey comes from the InitiativeActor import; with fixed delay, each
    // CheckSchedules is sent one minute after the previous one, not on a fixed-rate clock.
    Behaviors.withTimers { scheduler =>
      scheduler.startTimerWithFixedDelay(
        ScheduleCheckKey,
        InitiativeActor.CheckSchedules(),
        1.minute
      )
      // Supervision wraps the setup block, so a restart runs setup again: RestoreSchedules is sent
      // anew and the actor restarts with empty state.
      val behavior = Behaviors.supervise(
        Behaviors.setup[Command] { context =>
          // Restore schedules on startup
          context.self ! InitiativeActor.RestoreSchedules()

          // Create actor instance
          val actor = new InitiativeActor(context, store, config)
          // Both maps start empty and are filled as commands arrive, with schedule state rebuilt
          // by the queued RestoreSchedules message.
          actor.createBehavior(Map.empty, Map.empty)
        }
      )
      // Apply supervision with restart strategy
      val strategy: SupervisorStrategy = SupervisorStrategy
        .restart
        .withLimit(maxNrOfRetries = 5, withinTimeRange = Duration.ofMinutes(1))
        .withLoggingEnabled(enabled = true)
      // If the actor fails more than five times within one minute, the restart limit is exceeded
      // and the actor stops instead of restarting again.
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
