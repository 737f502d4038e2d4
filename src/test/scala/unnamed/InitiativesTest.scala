/*
 * Drives initiatives through the server's initiative manager actor using the ask pattern, and
 * through the initiatives instrument as the owner would call it. The owner is the signed-in
 * admin's public key, fetched lazily from whoami and used for every create and instrument call.
 * Tests create initiatives of ordered phases, poll until one of the wanted statuses is reached,
 * and check pausing, resuming, cancelling, scheduling, ownership and validation.
 */
package unnamed

import hefty.core.instrument.InvocationContext
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout

import java.time.Instant
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** Initiatives as the program drives them: through the InitiativeManagerActor that Bootstrap spawns. */
class InitiativesTest extends ServerSuite:
  import InitiativeActor.*

  /**
   * The ask times out after 15 seconds, before the 20 second Await in ask gives up, so a silent
   * actor fails with the ask's own timeout.
   */
  private given Timeout = Timeout(15.seconds)
  /**
   * The ask pattern needs the actor system's scheduler in scope.
   */
  private given Scheduler = server.system.scheduler

  private def ask[R](f: ActorRef[R] => Command): R =
    Await.result(server.services.initiativeManager.ask(f), 20.seconds)

  /**
   * Lazy, so sign-in happens on first use and then only once for the suite.
   */
  private lazy val token: String = server.setupAndLogin()
  private lazy val owner: String =
    server.get("/api/v1/auth/whoami", token).json.hcursor.get[String]("publicKey").toOption.get

  private def phases(goals: String*): List[InitiativePhase] =
    // Phase ids and order come from each goal's position: goals A, B give phase-0 with order 0 and
    // phase-1 with order 1.
    goals.toList.zipWithIndex.map((g, i) => InitiativePhase(id = s"phase-$i", goal = g, order = i))

  private def create(ph: List[InitiativePhase], schedule: Option[InitiativeSchedule] = None, priority: Option[Int] = None): CreateResult =
    // Every initiative gets the title Test initiative; schedule and priority are passed through.
    ask[CreateResult](r => Create(owner, ph, Some("Test initiative"), None, schedule, r, priority = priority))

  /**
   * .initiative.get throws if the id is unknown.
   */
  private def get(id: String): Initiative = ask[GetResult](r => Get(id, r)).initiative.get

  private def awaitStatus(id: String, statuses: InitiativeStatus*): Initiative =
    // Polls for up to 90 seconds and returns the initiative once its status is any of those given.
    server.eventually(90000)(Some(get(id)).filter(i => statuses.contains(i.status)))

  test("create runs the initiative phase by phase through activities of its conversation") {
    val created = create(phases("List three teas", "Pick the best of them"))
    // A refused create fails the test with its error instead of a bare None.get.
    val id = created.initiative.getOrElse(fail(s"not created: ${created.error}")).id
    val done = awaitStatus(id, InitiativeStatus.Completed, InitiativeStatus.Failed)
    assertEquals(done.status, InitiativeStatus.Completed)
    assertEquals(done.phases.map(_.status), List(InitiativePhaseStatus.Completed, InitiativePhaseStatus.Completed))
    assert(done.phases.forall(_.outcome.exists(_.status == OutcomeStatus.Success)), done.phases.map(_.outcome).toString)
    // distinct keeps the order of first appearance, so the activities must start with phase-0 and
    // then phase-1.
    assertEquals(done.activities.flatMap(_.phaseId).distinct, List("phase-0", "phase-1"))
    assert(done.outcome.isDefined)
    val conversationId = done.conversationId.getOrElse(fail("no conversation"))
    val acts = server.get(s"/api/v1/logs/conversations/$conversationId", token)
    assertEquals(acts.status, 200, acts.body)
    // Every activity the initiative records must appear in its conversation's log.
    assert(done.activities.forall(a => acts.body.contains(a.conversationActivityId)), acts.body.take(500))
  }

  test("pause stops an initiative and resume carries it on to completion") {
    val id = create(phases("Name a colour")).initiative.get.id
    // Paused straight after creation; resume must then let it run to the end.
    assertEquals(ask[StatusResult](r => Pause(id, r)), StatusResult(true))
    assertEquals(get(id).status, InitiativeStatus.Paused)
    assertEquals(ask[StatusResult](r => Resume(id, r)), StatusResult(true))
    val done = awaitStatus(id, InitiativeStatus.Completed, InitiativeStatus.Failed)
    assertEquals(done.status, InitiativeStatus.Completed)
  }

  /** Calls the initiatives instrument as the owner; the text it answers. */
  private def instrument(params: (String, Json)*): String =
    // The context carries the owner's key, which decides whose initiatives the instrument can
    // reach.
    val result = Await.result(server.services.instrumentManager.invoke("initiatives", Json.obj(params*),
      InvocationContext("test-activity", "test-session", publicKey = Some(owner))), 20.seconds)
    // The answer is the stdout field of the result's data. Anything else fails the test and shows
    // the whole result.
    result.data.flatMap(_.hcursor.get[String]("stdout").toOption).getOrElse(fail(s"no output: $result"))

  test("a scheduled initiative made through the instrument waits, and the schedule check starts a run of it once it is due") {
    val created = instrument("action" -> Json.fromString("create"), "goals" -> Json.arr(Json.fromString("Summarise the day")),
      "schedule" -> Json.obj("frequency" -> Json.fromString("daily"), "hour" -> Json.fromInt(3), "timezone" -> Json.fromString("UTC")))
    // The reply is expected to read "Created initiative <id>: ...", so the id is the text after
    // the prefix up to the first colon.
    val template = get(created.stripPrefix("Created initiative ").takeWhile(_ != ':'))
    val nextRun = template.scheduleState.flatMap(_.nextRunAt).get
    assert(nextRun.isAfter(Instant.now()), s"next run $nextRun is not in the future")
    // Move the due time into the past, as if the clock had reached it.
    val store = InitiativeStore(DatabasePool(server.dataDir.resolve("hefty.db"), "test-initiatives", 1))
    store.updateScheduleState(template.id, template.scheduleState.get.copy(nextRunAt = Some(Instant.now().minusSeconds(5)))).get
    // Sent without waiting for a reply; the new run is then polled for.
    server.services.initiativeManager ! CheckSchedules()
    val child = server.eventually(30000) {
      // The run is the initiative whose templateId names the scheduled one.
      ask[ListResult](r => ListInitiatives(owner, None, 50, 0, r)).initiatives.find(_.templateId.contains(template.id))
    }
    assertEquals(child.schedule, None, "the run of a scheduled initiative is itself scheduled")
    // Waits until the template records one run, then checks its success count and next due time.
    val state = server.eventually(10000)(get(template.id).scheduleState.filter(_.runCount == 1))
    assertEquals(state.successCount, 1)
    assert(state.nextRunAt.exists(_.isAfter(Instant.now())), s"next run not moved on: $state")
    // A second check right away finds nothing due.
    server.services.initiativeManager ! CheckSchedules()
    // A fixed pause, since a second run that does not appear cannot be polled for.
    Thread.sleep(500)
    assertEquals(ask[ListResult](r => ListInitiatives(owner, None, 50, 0, r)).initiatives.count(_.templateId.contains(template.id)), 1)
    assertEquals(instrument("action" -> Json.fromString("delete"), "initiativeId" -> Json.fromString(template.id)),
      s"Initiative ${template.id} deleted.")
    assertEquals(ask[GetResult](r => Get(template.id, r)).initiative, None)
  }

  test("the instrument reaches only the caller's own initiatives") {
    val id = create(phases("Plan the garden")).initiative.get.id
    for action <- List("get", "delete") do
      val result = Await.result(server.services.instrumentManager.invoke("initiatives", Json.obj("action" -> Json.fromString(action),
        "initiativeId" -> Json.fromString(id)), InvocationContext("test-activity", "test-session", publicKey = Some("someone-else"))), 20.seconds)
      // A caller with another key gets NOT_FOUND for both get and delete, and the initiative still
      // exists afterwards.
      assertEquals(result.error.map(_.code), Some("NOT_FOUND"), result.toString)
    assertEquals(get(id).id, id)
  }

  test("create refuses no phases, a blank goal, a priority outside 1-100 or above the owner's own") {
    // An empty phase list is refused with InvalidParams.
    assert(create(Nil).error.exists(_.isInstanceOf[hefty.core.common.HeftyError.InvalidParams]))
    assert(create(phases("  ")).error.isDefined)
    // Priorities must be in 1 to 100, so 0 and 101 are both refused.
    assert(create(phases("ok"), priority = Some(0)).error.isDefined)
    assert(create(phases("ok"), priority = Some(101)).error.isDefined)
    // The owner's own priority is the ceiling of their initiatives' priorities.
    assertEquals(server.put(s"/api/v1/admin/users/$owner", io.circe.Json.obj("priority" -> io.circe.Json.fromInt(40)), token).status, 200)
    // A weekly schedule with every other schedule field left None.
    val weekly = Some(InitiativeSchedule(InitiativeFrequency.Weekly, None, None, None, None, None, None, None))
    assert(create(phases("ok"), weekly, priority = Some(40)).initiative.isDefined)
    assertEquals(create(phases("ok"), weekly, priority = Some(41)).error.map(_.message),
      Some("initiative priority 41 exceeds owner priority ceiling 40"))
  }

  test("schedule changes are refused for unscheduled and unknown initiatives; trigger of an unknown or paused one fails") {
    val weekly = InitiativeSchedule(InitiativeFrequency.Weekly, None, None, None, None, None, None, None)
    val oneTime = create(phases("Say hello")).initiative.get
    // A one-time initiative has no schedule to change.
    assertEquals(ask[StatusResult](r => UpdateSchedule(oneTime.id, weekly, r)), StatusResult(false, Some("Initiative is not scheduled")))
    assertEquals(ask[StatusResult](r => UpdateSchedule("missing", weekly, r)), StatusResult(false, Some("Initiative not found")))
    assertEquals(ask[TriggerResult](r => TriggerNow("missing", r)), TriggerResult(None, Some("Initiative not found")))
    // A paused one-time initiative keeps its run, so it cannot be run again until cancelled.
    val paused = create(phases("Count to three")).initiative.get
    assertEquals(ask[StatusResult](r => Pause(paused.id, r)), StatusResult(true))
    // Triggering the paused initiative is refused with an error that mentions running or paused.
    assert(ask[TriggerResult](r => TriggerNow(paused.id, r)).error.exists(_.contains("running or paused")))
    assertEquals(ask[StatusResult](r => Cancel(paused.id, r)), StatusResult(true))
    assertEquals(get(paused.id).status, InitiativeStatus.Cancelled)
  }
