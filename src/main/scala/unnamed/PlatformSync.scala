/*
 * Runs a Pekko typed actor that periodically pushes this agent's usage statistics and buffered log
 * entries to the platform, and keeps platform-provided instruments refreshed. `create` loads or
 * creates a persistent agent ID, seeds the synced-stats baseline from the session store, starts
 * the timers and enters `running`, which threads an immutable `State` through every message. Each
 * sync pass runs `performSync` as a Future on a dedicated thread and reports back through a
 * `SyncCompleted` message, so at most one pass is in flight. Config changes go both into the actor
 * state and into a shared `AtomicReference` that the instrument manager's client factory reads on
 * each call.
 */
package unnamed

import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors, TimerScheduler}
import com.github.f4b6a3.ulid.UlidCreator
import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.{InstrumentManager, InstrumentOrigin}
import hefty.core.platform.PlatformLogBuffer
import unnamed.HeftyConfig.{Platform as PlatformConfig}
import java.nio.file.{Files, Path}
import java.util.concurrent.atomic.AtomicReference
import scala.annotation.tailrec
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.*
import scala.util.{Failure, Success}

/** Factory for platform sync actor.
  *
  * The actor wraps the existing [[PlatformClient]] and [[hefty.core.platform.PlatformLogBuffer]] in a Pekko typed actor
  * with timer-based scheduling. It reads usage stats from the [[SessionStore]] and log batches from the
  * [[hefty.core.platform.PlatformLogBuffer]], then delegates HTTP calls to [[PlatformClient]].
  */
object PlatformSync extends LazyLogging:

  /**
   * Public aliases for the protocol messages, so callers can write `PlatformSync.Tick` and
   * similar; the completion messages and `State` stay private because only this actor creates
   * them.
   */
  val Tick = SyncProtocol.Tick
  val SyncNow = SyncProtocol.SyncNow
  val UpdateConfig = SyncProtocol.UpdateConfig
  val RefreshInstruments = SyncProtocol.RefreshInstruments
  val RefreshInstrumentsResult = SyncProtocol.RefreshInstrumentsResult
  private val SyncCompleted = SyncProtocol.SyncCompleted
  private val RefreshCompleted = SyncProtocol.RefreshCompleted
  private val State = SyncProtocol.State

  /** Single-threaded executor for the blocking platform sync HTTP calls.
    *
    * Running a sync pass in a Future on this thread keeps the actor loop free.
    */
  private val syncDispatcher: ExecutionContext =
    // Because the executor has a single thread, Futures submitted here run one after another,
    // never concurrently.
    ExecutionContext.fromExecutorService(
      java.util.concurrent.Executors.newSingleThreadExecutor { r =>
        // The thread is a daemon, so a pending sync call does not keep the JVM from exiting.
        val t = new Thread(r, "platform-sync-http"); t.setDaemon(true); t
      }
    )

  /** Create a fully-wired platform sync actor behavior.
    *
    * @param initialConfig
    *   Platform config at startup
    * @param sessions
    *   Session store for reading usage stats
    * @param agentDir
    *   Agent state directory for the agent-id file
    * @param agentVersionOpt
    *   Reported agent version
    * @param publicUrl
    *   Optional value passed along on registration
    * @param instrumentManager
    *   Instrument manager for platform instrument refresh
    * @param latestAccountRef
    *   Shared atomic reference updated whenever registration or stats responses carry account information
    * @param clientFactory
    *   Factory creating the PlatformClient for a given config
    * @return
    *   A [[Behavior]] for the sync actor
    */
  def create(
      initialConfig: PlatformConfig,
      sessions: SessionStore,
      agentDir: Path,
      agentVersionOpt: Option[String],
      publicUrl: Option[String],
      instrumentManager: InstrumentManager,
      latestAccountRef: AtomicReference[Option[AccountInfo]],
      clientFactory: (PlatformConfig) => PlatformClient = (w: PlatformConfig) => PlatformClient(w)
  ): Behavior[SyncProtocol.SyncMessage] =
    // `setup` runs once when the actor starts, so the agent-ID file work and the stats seeding
    // below happen only at startup.
    Behaviors.setup { _ =>
      // `withTimers` supplies the scheduler whose keyed timers ("platform-sync", "initial-sync")
      // are started here and later restarted or cancelled in `running`.
      Behaviors.withTimers { scheduler =>
        // ── Phase 1: Load agent ID ───────────────────────────────────────
        val agentIdPath = agentDir.resolve("agent").resolve("agent-id")
        // The ID is stored on disk so the agent keeps the same identity across restarts; `trim`
        // removes surrounding whitespace such as a trailing newline left by a hand edit.
        val agentId: String =
          if Files.exists(agentIdPath) then
            Files.readString(agentIdPath).trim()
          else
            // A new ULID is generated only when the file is absent, and the parent directory is
            // created first so the write cannot fail on a missing path.
            val generated = UlidCreator.getUlid().toString
            Files.createDirectories(agentDir.resolve("agent"))
            Files.writeString(agentIdPath, generated)
            logger.debug(s"Generated new agent ID: $generated")
            generated

        // Counts already stored at startup become the baseline, so the first pass after a restart
        // pushes only usage added since then, not the full totals again; if loading fails the
        // baseline is empty.
        val seeded: Map[String, (UsageStats, Int)] = sessions.loadAllUsageStats() match
          case Success(users) =>
            val map = users.map { case (userId, stats, msgCount) => userId -> (stats, msgCount) }.toMap
            logger.debug(s"Platform sync: seeded lastSyncedStats from ${map.size} user(s)")
            map
          case Failure(e) =>
            logger.warn(s"Platform sync: failed to seed lastSyncedStats: ${e.getMessage}")
            Map.empty

        // ── Shared mutable config ref ────────────────────────────────────
        val configRef = new AtomicReference[PlatformConfig](initialConfig)

        // The factory reads `configRef` at call time, so configs set later by `UpdateConfig` reach
        // the instrument manager without installing a new factory; it yields None when sync is
        // disabled or no API key is set.
        instrumentManager.updatePlatformClientFactory(() =>
          val platformConfig = configRef.get()
          if platformConfig.enabled && platformConfig.apiKey.isDefined then Some(clientFactory(platformConfig)) else None
        )

        // ── State ──────────────────────────────────────────────────────────
        val state = State(
          config = initialConfig,
          currentConfigRef = configRef,
          dataDir = agentDir,
          agentId = agentId,
          agentVersion = agentVersionOpt,
          platformAgentDbId = None,
          lastSyncedStats = seeded
        )

        // ── Phase 2: Start recurring timers ─────────────────────────────
        if initialConfig.enabled && initialConfig.apiKey.isDefined then
          // Sync starts only when it is enabled and an API key is present; otherwise no timer runs
          // until an `UpdateConfig` enables it.
          scheduleRecurringSync(scheduler, initialConfig.syncIntervalMinutes)
          // A one-off tick 10 seconds after startup, so the first sync does not have to wait a
          // full interval.
          scheduler.startSingleTimer(
            "initial-sync",
            Tick,
            10.seconds
          )
          logger.debug(
            s"Platform sync enabled: interval=${initialConfig.syncIntervalMinutes}m, agentId=$agentId"
          )
        else
          logger.debug("Platform sync disabled (no API key or not enabled)")

        // ── Phase 3: Running state ───────────────────────────────────────
        running(
          state = state,
          sessions = sessions,
          publicUrl = publicUrl,
          scheduler = scheduler,
          instrumentManager = instrumentManager,
          latestAccountRef = latestAccountRef,
          clientFactory = clientFactory
        )
      }
    }

  // ── Helper: schedule recurring sync ──────────────────────────────────

  private def scheduleRecurringSync(
      scheduler: TimerScheduler[SyncProtocol.SyncMessage],
      intervalMinutes: Int
  ): Unit =
    // Reusing the key "platform-sync" means a later call replaces the running timer instead of
    // adding a second one, and `cancel("platform-sync")` stops it.
    scheduler.startTimerWithFixedDelay(
      "platform-sync",
      Tick,
      intervalMinutes.minutes
    )

  private def requestInstrumentRefresh(
      context: ActorContext[SyncProtocol.SyncMessage],
      instrumentManager: InstrumentManager
  ): Unit =
    // Success and failure both become `RefreshCompleted`, so `refreshInFlight` is always cleared
    // and waiting repliers always get an answer.
    context.pipeToSelf(instrumentManager.refreshPlatformInstruments()) {
      case Success(_) =>
        RefreshCompleted
      case Failure(e) =>
        logger.warn(s"Platform instrument refresh failed unexpectedly: ${e.getMessage}")
        RefreshCompleted
    }

  // ── Helper: stats regression check ──────────────────────────────────

  /** A user has regressed when any of their current counters dropped below what was last synced, which calls for
    * an absolute resync instead of pushing deltas.
    */
  private def hasRegressed(
      current: UsageStats,
      msgCount: Int,
      lastSyncedStats: UsageStats,
      lastSyncedMsgCount: Int
  ): Boolean =
    // True when any counter fell below its synced value; for example a synced promptEvalCount of
    // 100 against a current 80 counts as a regression.
    current.promptEvalCount < lastSyncedStats.promptEvalCount ||
      current.evalCount < lastSyncedStats.evalCount ||
      current.actionCount < lastSyncedStats.actionCount ||
      current.totalActionDurationMs < lastSyncedStats.totalActionDurationMs ||
      current.llmCallCount < lastSyncedStats.llmCallCount ||
      msgCount < lastSyncedMsgCount ||
      anyCountBelow(current.instrumentUsage, lastSyncedStats.instrumentUsage) ||
      anyCountBelow(current.learningCounts, lastSyncedStats.learningCounts)

  /**
   * Only keys in `previous` are checked, and a missing key counts as 0: previous {x: 3} against
   * current {} is a regression, while a new key in `current` never is.
   */
  private def anyCountBelow(current: Map[String, Int], previous: Map[String, Int]): Boolean =
    previous.exists { case (key, previousValue) => current.getOrElse(key, 0) < previousValue }

  /** Users that were synced before but are gone locally, and users whose counters shrank since the last sync. */
  private def detectRegressions(
      users: List[(String, UsageStats, Int)],
      lastSynced: Map[String, (UsageStats, Int)]
  ): (List[String], List[String]) =
    // Users present locally but absent from `lastSynced` are new and are reported in neither list;
    // they get a full-count delta later.
    val currentIds = users.map(_._1).toSet
    val deletedUsers = lastSynced.keys.filterNot(currentIds.contains).toList
    // Only users that were synced before can count as shrunk, since `lastSynced.get` yields None
    // for new ones.
    val shrunkUsers = users.collect {
      case (userId, stats, msgCount)
          if lastSynced.get(userId).exists { case (syncedStats, syncedMsgCount) =>
            hasRegressed(stats, msgCount, syncedStats, syncedMsgCount)
          } =>
        userId
    }
    (deletedUsers, shrunkUsers)

  /**
   * Used both for absolute values on resync and for deltas on the push path; totalTokens is always
   * prompt plus completion, e.g. 30 + 12 = 42.
   */
  private def toStatsPayload(stats: UsageStats, msgCount: Int): UserStatsData =
    UserStatsData(
      promptTokens = stats.promptEvalCount,
      completionTokens = stats.evalCount,
      totalTokens = stats.promptEvalCount + stats.evalCount,
      activityCount = msgCount,
      actionCount = stats.actionCount,
      totalActionDurationMs = stats.totalActionDurationMs,
      llmCallCount = stats.llmCallCount,
      instrumentUsage = stats.instrumentUsage,
      learningCounts = stats.learningCounts
    )

  /**
   * Keys come only from `current`, each difference is floored at 0, and zero entries are dropped:
   * current {a: 5, b: 2} minus previous {a: 3, b: 4, c: 1} gives {a: 2}.
   */
  private def subtractCounts(
      current: Map[String, Int],
      previous: Map[String, Int]
  ): Map[String, Int] =
    // Keys that appear only in `previous` never show up in the result.
    current.map { case (key, value) => key -> math.max(0, value - previous.getOrElse(key, 0)) }
      .filter(_._2 > 0)

  /**
   * Every counter is floored at zero so a delta is never negative; `model` is copied from
   * `current` rather than subtracted, and all other fields keep their `UsageStats.empty` values.
   */
  private def subtractStats(current: UsageStats, previous: UsageStats): UsageStats =
    UsageStats.empty.copy(
      promptEvalCount = math.max(0, current.promptEvalCount - previous.promptEvalCount),
      evalCount = math.max(0, current.evalCount - previous.evalCount),
      model = current.model,
      actionCount = math.max(0, current.actionCount - previous.actionCount),
      totalActionDurationMs = math.max(0L, current.totalActionDurationMs - previous.totalActionDurationMs),
      instrumentUsage = subtractCounts(current.instrumentUsage, previous.instrumentUsage),
      llmCallCount = math.max(0, current.llmCallCount - previous.llmCallCount),
      learningCounts = subtractCounts(current.learningCounts, previous.learningCounts)
    )

  // ── Sync pass ─────────────────────────────────────────────────────────

  /** One sync pass, run on [[syncDispatcher]]: registers the agent if needed, pushes usage stats and submits the
    * buffered logs. Returns the state carrying the outcome.
    */
  private def performSync(
      state: SyncProtocol.State,
      client: PlatformClient,
      sessions: SessionStore,
      publicUrl: Option[String],
      instrumentManager: InstrumentManager,
      latestAccountRef: AtomicReference[Option[AccountInfo]]
  ): SyncProtocol.State =
    // The name comes from the agent profile's "name" field; a missing, unreadable or empty name
    // falls back to "Hefty".
    val agentName = AgentProfile.readProfile(state.dataDir)
      .flatMap(_.hcursor.get[String]("name").toOption)
      .filter(_.nonEmpty)
      .getOrElse("Hefty")
    // Set once this pass got a successful response from registration or the stats endpoints
    var accountInfoFresh = false

    // Registration runs only while no platform DB ID is cached; the ID found here survives into
    // the actor only through the returned state.
    val agentDbIdOpt = state.platformAgentDbId.orElse {
      client.registerAgent(state.agentId, agentName, state.agentVersion, publicUrl) match
        case Success(json) =>
          // A response without `agent.id` leaves the ID empty, so the stats push below is skipped
          // and the next pass registers again.
          val registeredId = json.hcursor.downField("agent").get[String]("id").toOption
          json.hcursor.get[AccountInfo]("accountInfo").foreach { info =>
            latestAccountRef.set(Some(info))
            logger.debug("Account info captured from registration")
          }
          accountInfoFresh = true
          if registeredId.isDefined then logger.info(s"Agent registered on Platform: ${registeredId.get}")
          registeredId
        case Failure(e) =>
          logger.warn(s"Platform self-register failed: ${e.getMessage}")
          None
    }

    // Three outcomes: no DB ID (state unchanged), a forced absolute resync (PUT), or a delta push
    // (POST); the log submission below uses the same ID.
    val nextState = agentDbIdOpt match
      case None =>
        logger.debug("No Platform agent DB ID yet, skipping stats push")
        state
      case Some(agentDbId) =>
        sessions.loadAllUsageStats() match
          case Success(users) =>
            val (deletedUsers, shrunkUsers) = detectRegressions(users, state.lastSyncedStats)
            // An absolute resync is needed when an earlier one is still pending or when any user
            // was deleted or shrank, because deltas cannot express decreases.
            val resync = state.needsResync || deletedUsers.nonEmpty || shrunkUsers.nonEmpty
            if deletedUsers.nonEmpty || shrunkUsers.nonEmpty then
              logger.info(
                s"Detected local stats regression (${deletedUsers.size} deleted, ${shrunkUsers.size} shrunk user(s)) — correcting via absolute resync"
              )
            if resync then
              val payload = users.map { case (userId, stats, msgCount) =>
                UserStatsPayload(userId, None, toStatsPayload(stats, msgCount))
              }
              // With no local users and nothing synced before, there is nothing to correct, so the
              // PUT is skipped and the resync is treated as done.
              if payload.isEmpty && state.lastSyncedStats.isEmpty then
                logger.debug("No stats to resync")
                state.copy(platformAgentDbId = Some(agentDbId), needsResync = false)
              else
                // All current users are sent with absolute values, so the platform can overwrite
                // rather than add.
                client.putAgentStats(agentDbId, agentName, payload) match
                  case Success(json) =>
                    logger.info(s"Platform stats resynced: ${payload.size} user(s) with absolute values")
                    json.hcursor.get[AccountInfo]("accountInfo").foreach { info =>
                      latestAccountRef.set(Some(info))
                      logger.debug("Account info captured from stats resync")
                    }
                    accountInfoFresh = true
                    val synced = users.map { case (userId, stats, msgCount) => userId -> (stats, msgCount) }.toMap
                    // On success the baseline becomes the full current snapshot and the pending
                    // flag is cleared.
                    state.copy(platformAgentDbId = Some(agentDbId), lastSyncedStats = synced, needsResync = false)
                  case Failure(e) =>
                    logger.warn(s"Platform stats resync failed: ${e.getMessage}")
                    // On failure `needsResync` stays true so the next pass tries the absolute
                    // resync again even if no regression is seen then.
                    state.copy(platformAgentDbId = Some(agentDbId), needsResync = true)
            else
              val deltas = users.flatMap { case (userId, stats, msgCount) =>
                // A user never synced before is compared against an empty baseline, so their full
                // counts go out as the delta.
                val (syncedStats, syncedMsgCount) = state.lastSyncedStats.getOrElse(userId, (UsageStats.empty, 0))
                val delta = subtractStats(stats, syncedStats)
                val msgDelta = msgCount - syncedMsgCount
                // A user is left out when prompt, eval, action and message counts all stayed the
                // same; e.g. synced prompt 100, messages 4 against current prompt 130, messages 6
                // yields a delta of 30 and 2.
                if delta.promptEvalCount <= 0 && delta.evalCount <= 0 && delta.actionCount <= 0 && msgDelta <= 0 then
                  None
                else Some(UserStatsPayload(userId, None, toStatsPayload(delta, msgDelta)))
              }
              if deltas.nonEmpty then
                client.postAgentStats(agentDbId, agentName, deltas) match
                  case Success(json) =>
                    logger.info(s"Platform stats synced: ${deltas.size} user(s) with deltas")
                    json.hcursor.get[AccountInfo]("accountInfo").foreach { info =>
                      latestAccountRef.set(Some(info))
                      logger.debug("Account info captured from stats push")
                    }
                    accountInfoFresh = true
                    // After a successful push the baseline is replaced by every user's current
                    // values, including users that had no delta.
                    val synced = users.map { case (userId, stats, msgCount) => userId -> (stats, msgCount) }.toMap
                    state.copy(platformAgentDbId = Some(agentDbId), lastSyncedStats = synced)
                  case Failure(e) =>
                    logger.warn(s"Platform stats push failed: ${e.getMessage}")
                    // On failure the old baseline is kept, so the unsent usage is included in the
                    // next pass's deltas.
                    state.copy(platformAgentDbId = Some(agentDbId))
              else
                logger.debug("No stat deltas to push")
                state.copy(platformAgentDbId = Some(agentDbId))
          case Failure(e) =>
            logger.warn(s"Failed to collect user stats for platform sync: ${e.getMessage}")
            state.copy(platformAgentDbId = Some(agentDbId))

    // When neither registration nor a stats call returned a response this pass, registration is
    // called again only to refresh the cached account info; it requires a DB ID.
    if !accountInfoFresh then
      agentDbIdOpt.foreach { _ =>
        client.registerAgent(state.agentId, agentName, state.agentVersion, publicUrl) match
          case Success(json) =>
            json.hcursor.get[AccountInfo]("accountInfo") match
              case Right(info) =>
                latestAccountRef.set(Some(info))
                logger.debug("Account info refreshed via registration update")
              case Left(_) =>
                logger.debug("Registration update carried no accountInfo — keeping the cached value")
          case Failure(e) =>
            logger.debug(s"Account info refresh via registration update failed: ${e.getMessage}")
      }

    // Log entries are pushed only with a DB ID and with `submitErrorLogs` on; in every other case
    // the buffer is drained and its entries discarded.
    agentDbIdOpt match
      case Some(agentDbId) =>
        if state.config.submitErrorLogs then
          val entries = PlatformLogBuffer.drain()
          // WARN entries go through batched warning submission; every other level counts as an
          // error and is sent in one call.
          val warnings = entries.filter(_.level == "WARN")
          val errors = entries.filterNot(_.level == "WARN")
          if errors.nonEmpty then
            client.submitErrorLogs(agentDbId, errors) match
              case Success(_) =>
                logger.info(s"Platform error logs submitted: ${errors.size} entries")
              case Failure(e) =>
                logger.warn(s"Platform error log submission failed: ${e.getMessage}")
                // Failed error entries go back into the buffer for the next pass.
                PlatformLogBuffer.requeue(errors)
          if warnings.nonEmpty then submitWarnings(client, agentDbId, warnings)
        else
          // Submission is off: the buffer is still emptied
          PlatformLogBuffer.drain()
      case None =>
        PlatformLogBuffer.drain()

    // Once a pending resync went through, refresh the platform instruments
    if nextState.needsResync != state.needsResync && !nextState.needsResync then
      // Blocks the sync thread for at most 45 seconds; a timeout throws, which fails the whole
      // pass and ends up as a Failure in `SyncCompleted`.
      Await.ready(instrumentManager.refreshPlatformInstruments(), Duration(45L, "s"))
      val count = instrumentManager.allInstruments.count(_.origin.isInstanceOf[InstrumentOrigin.PlatformService])
      logger.info(s"Platform instruments refreshed on first sync: $count instrument(s)")
    nextState

  /** Submits warnings batch by batch; when a batch fails, the entries not yet sent go back into the buffer. */
  private def submitWarnings(
      client: PlatformClient,
      agentDbId: String,
      warnings: List[PlatformLogBuffer.AggregatedLogEntry]
  ): Unit =
    // Batches are sent in order, and the first failure stops the loop, so later batches are never
    // sent after a failed one.
    @tailrec
    def loop(remaining: List[List[PlatformLogBuffer.AggregatedLogEntry]], submitted: Int): Unit =
      remaining match
        case Nil =>
          logger.info(s"Platform warnings submitted: ${warnings.size} entries ($submitted batch(es))")
        case batch :: rest =>
          client.submitWarnings(agentDbId, batch) match
            case Success(_) =>
              loop(rest, submitted + 1)
            // On rate limiting, the failed batch and all later ones are requeued for the next
            // sync.
            case Failure(PlatformClient.PlatformRateLimited(retryAfterSeconds, _, reason)) =>
              val unsent = batch ::: rest.flatten
              logger.warn(
                s"Platform warnings submission rate limited (${reason.wireName}, " +
                  s"retry after ${retryAfterSeconds.fold("unknown")(_.toString)} seconds) " +
                  s"— requeued ${unsent.size} entries for the next sync"
              )
              PlatformLogBuffer.requeue(unsent)
            // An oversized batch is dropped, since resending it would be rejected again; only the
            // later batches are requeued.
            case Failure(_: PlatformClient.PlatformPayloadTooLarge) =>
              logger.error(s"Platform warnings batch rejected as oversized (413) — dropping ${batch.size} entries")
              PlatformLogBuffer.requeue(rest.flatten)
            case Failure(e) =>
              val unsent = batch ::: rest.flatten
              logger.warn(
                s"Platform warnings submission failed: ${e.getMessage} — requeued ${unsent.size} entries for the next sync"
              )
              PlatformLogBuffer.requeue(unsent)
    // The split into batches is done by `PlatformLogBatcher.batchLogs`; the count starts at zero.
    loop(PlatformLogBatcher.batchLogs(warnings), 0)

  // ── Running behavior ─────────────────────────────────────────────────

  private def running(
      state: SyncProtocol.State,
      sessions: SessionStore,
      publicUrl: Option[String],
      scheduler: TimerScheduler[SyncProtocol.SyncMessage],
      instrumentManager: InstrumentManager,
      latestAccountRef: AtomicReference[Option[AccountInfo]],
      clientFactory: (PlatformConfig) => PlatformClient
  ): Behavior[SyncProtocol.SyncMessage] =
    // State is never mutated: each case returns a new `running` behavior built from an updated
    // copy, or `Behaviors.same`.
    Behaviors.receive { (context, message) =>
      // Runs a sync pass off the actor thread and marks it as in flight
      def startSync(current: SyncProtocol.State): Behavior[SyncProtocol.SyncMessage] =
        // A fresh client is built for each pass from the current config, and that config is
        // captured so completion can tell whether it changed while the pass ran.
        val client = clientFactory(current.config)
        val configAtDispatch = current.config
        context.pipeToSelf(
          Future(performSync(current, client, sessions, publicUrl, instrumentManager, latestAccountRef))(syncDispatcher)
        ) {
          case Success(synced) => SyncCompleted(Success(synced), configAtDispatch)
          case Failure(e)      => SyncCompleted(Failure(e), configAtDispatch)
        }
        // Marking the pass in flight makes later triggers queue instead of starting a second pass.
        running(
          current.copy(syncInFlight = true),
          sessions,
          publicUrl,
          scheduler,
          instrumentManager,
          latestAccountRef,
          clientFactory
        )

      message match

        // ── Tick / SyncNow ──────────────────────────────────────────────
        case Tick | SyncNow =>
          // Triggers are ignored while sync is disabled or has no API key.
          if state.config.enabled && !state.config.apiKey.isEmpty then
            if state.syncInFlight then
              // Any number of triggers arriving during a pass collapse into one `pendingSync`
              // flag, so at most one follow-up run happens.
              logger.debug("Platform sync already in flight — queueing trigger as a single pending follow-up run")
              running(
                state.copy(pendingSync = true),
                sessions,
                publicUrl,
                scheduler,
                instrumentManager,
                latestAccountRef,
                clientFactory
              )
            else startSync(state)
          else Behaviors.same

        // ── SyncCompleted ───────────────────────────────────────────────
        case SyncCompleted(result, configAtDispatch) =>
          // Only the fields the pass owns are copied back; config, pending flags and refresh
          // fields come from the actor's current state because messages may have changed them
          // meanwhile.
          val afterSync = result match
            case Success(synced) =>
              // Results from a pass dispatched under an older config are dropped entirely,
              // including any DB ID it found, since they belong to the previous settings.
              if state.config != configAtDispatch then
                logger.debug("Platform config changed while a sync was in flight — discarding its results")
                state.copy(syncInFlight = false)
              else
                state.copy(
                  platformAgentDbId = synced.platformAgentDbId,
                  lastSyncedStats = synced.lastSyncedStats,
                  needsResync = synced.needsResync,
                  syncInFlight = false
                )
            case Failure(e) =>
              logger.warn(s"Platform sync run failed: ${e.getMessage}")
              state.copy(syncInFlight = false)

          // The queued follow-up runs only if sync is still enabled; otherwise the trigger is
          // dropped and the flag cleared.
          if afterSync.pendingSync then
            val next = afterSync.copy(pendingSync = false)
            if next.config.enabled && next.config.apiKey.isDefined then
              logger.debug("Dispatching queued sync trigger as follow-up run after completed sync")
              startSync(next)
            else
              logger.debug("Dropping queued sync trigger — platform disabled while it was queued")
              running(next, sessions, publicUrl, scheduler, instrumentManager, latestAccountRef, clientFactory)
          else running(afterSync, sessions, publicUrl, scheduler, instrumentManager, latestAccountRef, clientFactory)

        // ── UpdateConfig ────────────────────────────────────────────────
        case UpdateConfig(newConfig) =>
          // Both the actor state and the shared ref are updated, so the next pass and the
          // instrument client factory see the new config.
          val newState = state.copy(config = newConfig)
          state.currentConfigRef.set(newConfig)

          if newConfig.enabled && newConfig.apiKey.isDefined then
            // Restarting the keyed timer applies the new interval by replacing the old timer.
            scheduleRecurringSync(scheduler, newConfig.syncIntervalMinutes)
            logger.info(s"Platform sync reconfigured: interval=${newConfig.syncIntervalMinutes}m")
            // A refresh starts regardless of `refreshInFlight`; existing pending replies are kept
            // and answered when a refresh completes.
            requestInstrumentRefresh(context, instrumentManager)
            running(
              newState.copy(refreshInFlight = true),
              sessions,
              publicUrl,
              scheduler,
              instrumentManager,
              latestAccountRef,
              clientFactory
            )
          else
            // Cancelling the key stops recurring ticks; a tick already queued is still ignored
            // because the config check in the Tick case now fails.
            scheduler.cancel("platform-sync")
            logger.info("Platform sync disabled")
            // The refresh finds no client and removes the platform instruments.
            requestInstrumentRefresh(context, instrumentManager)
            running(newState.copy(refreshInFlight = true), sessions, publicUrl, scheduler, instrumentManager, latestAccountRef, clientFactory)

        // ── RefreshInstruments ─────────────────────────────────────────
        case RefreshInstruments(replyTo) =>
          // When a refresh is already running, new reply targets are added to the waiting list
          // rather than starting another refresh.
          if state.config.enabled && !state.config.apiKey.isEmpty then
            if state.refreshInFlight then
              logger.debug("Platform instrument refresh already in flight — coalescing refresh request")
              running(
                state.copy(pendingRefreshReplies = state.pendingRefreshReplies ++ replyTo),
                sessions,
                publicUrl,
                scheduler,
                instrumentManager,
                latestAccountRef,
                clientFactory
              )
            else
              requestInstrumentRefresh(context, instrumentManager)
              // A new refresh replaces the waiting list with just this request's reply targets.
              running(
                state.copy(
                  refreshInFlight = true,
                  pendingRefreshReplies = replyTo.toList
                ),
                sessions,
                publicUrl,
                scheduler,
                instrumentManager,
                latestAccountRef,
                clientFactory
              )
          else
            // While disabled, any reply target gets a count of 0 with an explanation, and the
            // state is unchanged.
            replyTo.foreach(_ ! RefreshInstrumentsResult(0, List("Platform not enabled")))
            Behaviors.same

        // ── RefreshCompleted ───────────────────────────────────────────
        case RefreshCompleted =>
          // The count covers only instruments whose origin is a platform service, taken after the
          // refresh finished.
          val count = instrumentManager.allInstruments.count(_.origin.isInstanceOf[InstrumentOrigin.PlatformService])
          logger.debug(s"Platform instrument refresh completed: $count instrument(s) available")
          // Every request gathered during the refresh gets the same count, then the list is
          // cleared and the in-flight flag reset.
          state.pendingRefreshReplies.foreach(_ ! RefreshInstrumentsResult(count, List.empty))
          running(
            state.copy(
              refreshInFlight = false,
              pendingRefreshReplies = List.empty
            ),
            sessions,
            publicUrl,
            scheduler,
            instrumentManager,
            latestAccountRef,
            clientFactory
          )
    }
