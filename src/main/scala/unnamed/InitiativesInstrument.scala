/*
 * Drives the initiative manager actor on the agent's behalf through ask calls. invoke reads the
 * action from the JSON input and checks that the caller's public key is present. For actions on a
 * single initiative, it also checks that the initiative belongs to that caller. It then sends the
 * matching command and turns the actor's reply into a text result. Bad input, a missing user
 * context, a timeout or an actor failure each comes back as an error result with a code, with
 * elapsed time measured from the start of invoke.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.*
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout

import java.util.UUID
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}

/**
 * Lets the agent manage the caller's initiatives (long-running, multi-phase goals) through the
 * initiative manager actor: create one from a list of phase goals, list, search, read, summarize,
 * and start, pause, resume or cancel one.
 */
class InitiativesInstrument(initiativeManager: ActorRef[InitiativeActor.Command])(using scheduler: Scheduler)
    extends Instrument with LazyLogging:

  /**
   * Bounds every ask in invoke, so a reply slower than ten seconds fails the Future with a
   * timeout, which the final recover turns into INITIATIVES_FAILED.
   */
  private given Timeout = Timeout(10.seconds)

  override val name: String = "initiatives"
  override val origin: InstrumentOrigin = InstrumentOrigin.Internal
  override val riskLevel: RiskLevel = RiskLevel.LocalWrite

  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.Process,
    description = "Manage initiatives: long-running goals split into phases. Actions: 'create' (title, goals, optional schedule), " +
      "'list' (optional status), 'search' (query), 'get' / 'summary' / 'start' / 'pause' / 'resume' / 'cancel' / 'delete' (initiativeId).",
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = InstrumentHelpers.makeSchemaWithRequired(
      List("action"),
      "action" -> InstrumentHelpers.enumProp(
        List("create", "list", "search", "get", "summary", "start", "pause", "resume", "cancel", "delete"),
        "Operation to perform"
      ),
      "initiativeId" -> InstrumentHelpers.prop("string", "Initiative ID (get, summary, start, pause, resume, cancel, delete)"),
      "title" -> InstrumentHelpers.prop("string", "Title of a new initiative (create)"),
      "description" -> InstrumentHelpers.prop("string", "Description of a new initiative (create)"),
      "goals" -> InstrumentHelpers.arrayProp("string", "One goal per phase, in order (create)"),
      "schedule" -> InstrumentHelpers.prop("object", "Run it repeatedly (create): frequency ('hourly', 'daily', 'weekly', " +
        "'monthly' or 'custom'), optional interval (minutes, custom), hour, minute, dayOfWeek (0-6), dayOfMonth, timezone"),
      "query" -> InstrumentHelpers.prop("string", "Search text (search)"),
      "status" -> InstrumentHelpers.prop("string", "Status filter, e.g. 'active' or 'paused' (list)"),
      "limit" -> InstrumentHelpers.propWithDefault("integer", "Maximum results (list, search)", Json.fromInt(20))
    ),
    outputSchema = InstrumentHelpers.makeSchema("result" -> InstrumentHelpers.prop("string", "Result summary")),
    defaultTimeoutMs = 15000L,
    maxTimeoutMs = 30000L,
    keywords = List("initiative", "initiatives", "goal", "plan", "project", "schedule", "long-running", "task")
  )

  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  override def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] =
    val start = System.currentTimeMillis()
    val cursor = json.hcursor
    // A missing or non-string action becomes the empty string and falls to the INVALID_ACTION
    // case; trimming and lower-casing let " Start " match start.
    val action = cursor.get[String]("action").getOrElse("").trim.toLowerCase
    // A missing or non-integer limit falls back to 20, the schema default, and the value reaches
    // list and search without a range check.
    val limit = cursor.get[Int]("limit").getOrElse(20)
    // Being a def rather than a val, each result reports the time up to the moment it is built,
    // including the actor round trips.
    def elapsed = System.currentTimeMillis() - start
    def ok(text: String) = InstrumentResult.stdio(text, durationMs = elapsed)
    def fail(code: String, message: String) = InstrumentHelpers.errorTimed(code, message, elapsed)
    // A blank or missing id is rejected before any actor call. Otherwise the initiative is fetched
    // once to check its owner, and f then sends its own command, so each id action costs two asks.
    def withId(f: String => Future[InstrumentResult]): Future[InstrumentResult] =
      cursor.get[String]("initiativeId").toOption.filter(_.trim.nonEmpty) match
        // Only the caller's own initiatives are reached; another user's answers as unknown.
        case Some(id) =>
          withUser { publicKey =>
            initiativeManager.ask[InitiativeActor.GetResult](replyTo => InitiativeActor.Get(id, replyTo)).flatMap { r =>
              if r.initiative.exists(_.publicKey == publicKey) then f(id)
              else Future.successful(fail("NOT_FOUND", s"Initiative '$id' not found"))
            }
          }
        case None => Future.successful(fail("INVALID_PARAMS", s"'initiativeId' is required for action '$action'"))
    def withUser(f: String => Future[InstrumentResult]): Future[InstrumentResult] =
      context.publicKey match
        case Some(publicKey) => f(publicKey)
        case None => Future.successful(fail("NO_USER_CONTEXT", "User context (publicKey) not available"))
    // Shared by the five state-changing actions: msg builds the command from the reply address,
    // and verb fills both the success text, e.g. "Initiative abc paused.", and the fallback error
    // used when the actor supplies no message.
    def status(id: String, verb: String)(msg: ActorRef[InitiativeActor.StatusResult] => InitiativeActor.Command) =
      initiativeManager.ask(msg).map { r =>
        if r.success then ok(s"Initiative $id $verb.")
        else fail("STATUS_CHANGE_FAILED", r.error.getOrElse(s"Initiative $id could not be $verb"))
      }

    val result: Future[InstrumentResult] = action match
      case "create" =>
        withUser { publicKey =>
          // Goals are trimmed and blank ones dropped, so ["Plan", " ", " Ship "] makes two phases,
          // Plan and Ship; a missing or malformed goals field counts as empty.
          val goals = cursor.get[List[String]]("goals").getOrElse(Nil).map(_.trim).filter(_.nonEmpty)
          // Decoding as an Option makes an absent or null schedule Right(None), while a present
          // but malformed one is a Left and is rejected just below.
          val schedule = cursor.get[Option[InitiativeSchedule]]("schedule")
          if goals.isEmpty then Future.successful(fail("INVALID_PARAMS", "'goals' must list at least one goal"))
          else if schedule.isLeft then
            Future.successful(fail("INVALID_PARAMS", s"Invalid 'schedule': ${schedule.left.toOption.map(_.getMessage).mkString}"))
          else
            // Each goal becomes a pending phase with a fresh random id and its list position as
            // index, so phase order follows the goals array.
            val phases = goals.zipWithIndex.map { (goal, i) =>
              InitiativePhase(UUID.randomUUID().toString, goal, None, InitiativePhaseStatus.Pending, None,
                InitiativeProgress.empty, None, i, Nil, None, Nil)
            }
            initiativeManager.ask[InitiativeActor.CreateResult](replyTo =>
              InitiativeActor.Create(
                publicKey = publicKey,
                phases = phases,
                title = cursor.get[String]("title").toOption,
                description = cursor.get[String]("description").toOption,
                schedule = schedule.toOption.flatten,
                replyTo = replyTo
              )
            ).map { r =>
              r.initiative match
                case Some(i) => ok(s"Created initiative ${i.id}: ${i.title} (${phases.size} phase(s))")
                case None => fail("CREATE_FAILED", r.error.map(_.message).getOrElse("Initiative not created"))
            }
        }
      case "list" =>
        withUser { publicKey =>
          // The status text goes to the actor unchecked, and the offset is always 0, so only the
          // first limit matches can be listed.
          initiativeManager.ask[InitiativeActor.ListResult](replyTo =>
            InitiativeActor.ListInitiatives(publicKey, cursor.get[String]("status").toOption, limit, 0, replyTo)
          ).map(r => ok(describe(r.initiatives)))
        }
      case "search" =>
        withUser { publicKey =>
          val query = InstrumentHelpers.extractTextParam(json, "query")
          initiativeManager.ask[InitiativeActor.SearchResult](replyTo =>
            InitiativeActor.Search(publicKey, query, limit, replyTo)
          ).map(r => ok(describe(r.initiatives)))
        }
      case "get" =>
        withId { id =>
          initiativeManager.ask[InitiativeActor.GetResult](replyTo => InitiativeActor.Get(id, replyTo)).map { r =>
            r.initiative match
              // When the initiative has a description, it is appended on its own line after the
              // one-line entry.
              case Some(i) => ok(describe(List(i)) + i.description.map(d => s"\n$d").getOrElse(""))
              case None => fail("NOT_FOUND", s"Initiative '$id' not found")
          }
        }
      case "summary" =>
        withId { id =>
          initiativeManager.ask[InitiativeActor.SummaryResult](replyTo => InitiativeActor.GetSummary(id, replyTo)).map { r =>
            r.summary match
              case Some(s) => ok(s)
              case None => fail("SUMMARY_FAILED", r.error.getOrElse(s"No summary for initiative '$id'"))
          }
        }
      case "start" => withId(id => status(id, "started")(InitiativeActor.Start(id, _)))
      case "pause" => withId(id => status(id, "paused")(InitiativeActor.Pause(id, _)))
      case "resume" => withId(id => status(id, "resumed")(InitiativeActor.Resume(id, _)))
      case "cancel" => withId(id => status(id, "cancelled")(InitiativeActor.Cancel(id, _)))
      case "delete" => withId(id => status(id, "deleted")(InitiativeActor.Delete(id, _)))
      case other =>
        Future.successful(fail("INVALID_ACTION", s"Invalid action '$other'"))

    // Catches failures from every branch, including ask timeouts and exceptions thrown inside the
    // callbacks, and reports the exception message under INITIATIVES_FAILED.
    result.recover { case e =>
      logger.warn("initiatives instrument failed: {}", e.getMessage)
      fail("INITIATIVES_FAILED", e.getMessage)
    }

  /** One line per initiative: id, status, title and progress. */
  private def describe(initiatives: List[Initiative]): String =
    if initiatives.isEmpty then "No initiatives found."
    else
      s"${initiatives.size} initiative(s):\n" + initiatives.map { i =>
        // An active initiative at 40 percent prints as "- <id> [active] <title> (40%)", with the
        // status name lower-cased.
        s"- ${i.id} [${i.status.toString.toLowerCase}] ${i.title} (${i.progress.percentage}%)"
      }.mkString("\n")
