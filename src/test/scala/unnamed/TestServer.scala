package unnamed

import com.typesafe.config.ConfigFactory
import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.RouteResult.routeToFunction
import unnamed.ServiceDefinitions.Services

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.time.Duration
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext}

/** The program as ServerLauncher joins it, on a fresh data directory, with the model stand-in as
  * its cognition provider, bound to a free local port. One instance per test class. */
final class TestServer(extraConfig: String = "", chunkDelayMs: Long = 5):
  import TestServer.*

  // The stand-in holds the configured models from the start, so nothing waits on a download, and
  // pauses chunkDelayMs between streamed chunks (slow answers leave time to stop them).
  val model: stubs.ModelServer =
    System.setProperty("stubs.models", "gemma4:e4b,nomic-embed-text")
    System.setProperty("stubs.chunk.delay.ms", chunkDelayMs.toString)
    try stubs.ModelServer.start(0)
    finally
      System.clearProperty("stubs.models")
      System.clearProperty("stubs.chunk.delay.ms")
  val dataDir: Path = Files.createTempDirectory("hefty-test-")
  // An onboarded install: hefty.conf in the data directory records when cognition was configured.
  Files.writeString(dataDir.resolve("hefty.conf"), "hefty.cognition.configured-at = \"2026-01-01T00:00:00Z\"\n")

  private val config = ConfigFactory.parseString(
    s"""hefty.data.dir = "${dataDir.toString.replace("\\", "/")}"
       |hefty.http.headless = true
       |hefty.cognition.provider = "ollama"
       |hefty.cognition.base-url = "${model.baseUrl}"
       |hefty.nlp.auto-download-models = false
       |pekko.loglevel = "WARNING"
       |$extraConfig
       |""".stripMargin
  ).withFallback(ConfigFactory.load())

  given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "hefty-test", config)
  given ec: ExecutionContext = system.executionContext

  val services: Services = Bootstrap.startApp()
  private val server = HeftyServer(services, "127.0.0.1", 0, Nil, None, headless = true)
  private val binding = Await.result(Http().newServerAt("127.0.0.1", 0).bind(routeToFunction(server.routes)), 30.seconds)
  val baseUrl: String = s"http://127.0.0.1:${binding.localAddress.getPort}"

  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

  def request(method: String, path: String, body: Option[Json] = None, token: Option[String] = None): Res =
    val b = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(60))
    token.foreach(t => b.header("Authorization", s"Bearer $t"))
    body match
      case Some(j) => b.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(j.noSpaces))
      case None    => b.method(method, HttpRequest.BodyPublishers.noBody())
    val r = client.send(b.build(), HttpResponse.BodyHandlers.ofString())
    Res(r.statusCode, r.body, r.headers.firstValue("Content-Type").orElse(""))

  def get(path: String, token: String = null): Res = request("GET", path, None, Option(token))
  def post(path: String, body: Json = Json.obj(), token: String = null): Res = request("POST", path, Some(body), Option(token))
  def put(path: String, body: Json, token: String = null): Res = request("PUT", path, Some(body), Option(token))
  def delete(path: String, token: String = null): Res = request("DELETE", path, None, Option(token))

  /** Creates the first (admin) user through the setup endpoint and logs in; returns the token. */
  def setupAndLogin(username: String = AdminUser, password: String = AdminPassword): String =
    val setup = post("/api/v1/auth/setup", Json.obj("username" -> Json.fromString(username), "password" -> Json.fromString(password)))
    assert(setup.status == 200 || setup.status == 409, s"setup failed: $setup")
    login(username, password)

  /** Logs in with a password; returns the session token. */
  def login(username: String, password: String): String =
    val r = post("/api/v1/auth/login", Json.obj("username" -> Json.fromString(username), "password" -> Json.fromString(password)))
    assert(r.status == 200, s"login failed: $r")
    r.json.hcursor.get[String]("sessionToken").fold(e => throw new AssertionError(s"no token in $r"), identity)

  /** Polls `check` until it gives a value or the timeout passes. */
  def eventually[A](timeoutMs: Long = 20000)(check: => Option[A]): A =
    val end = System.currentTimeMillis() + timeoutMs
    var result = check
    while result.isEmpty && System.currentTimeMillis() < end do
      Thread.sleep(100)
      result = check
    result.getOrElse(throw new AssertionError(s"condition not met within $timeoutMs ms"))

  def close(): Unit =
    try Await.ready(binding.terminate(5.seconds), 10.seconds)
    finally
      try services.instrumentManager.shutdown() catch case _: Exception => ()
      // As the shutdown hook does: the learning coordinator is a JVM-wide singleton.
      try LearningCoordinatorSingleton.shutdown() catch case _: Exception => ()
      system.terminate()
      try Await.ready(system.whenTerminated, 30.seconds) catch case _: Exception => ()
      model.stop()
      try Files.walk(dataDir).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.deleteIfExists(p))
      catch case _: Exception => ()

object TestServer:
  val AdminUser = "admin"
  val AdminPassword = "admin-pass-1"

  /** An HTTP response: status, body and content type. */
  final case class Res(status: Int, body: String, contentType: String):
    def json: Json = parse(body).fold(e => throw new AssertionError(s"not JSON ($status): $body"), identity)

/** A munit suite with one TestServer for the whole class. */
abstract class ServerSuite extends munit.FunSuite:
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")
  protected def extraConfig: String = ""
  protected def chunkDelayMs: Long = 5
  private var current: TestServer = null
  def server: TestServer = current
  override def beforeAll(): Unit = current = new TestServer(extraConfig, chunkDelayMs)
  override def afterAll(): Unit = if current != null then current.close()
