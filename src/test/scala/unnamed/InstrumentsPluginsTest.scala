/*
 * Exercises the server's instrument and plugin HTTP API end to end, against the suite's server, a
 * local web service and small local MCP servers. The suite sets the user role's risk ceiling to
 * NetworkRead, and every test that compares what a user and an admin see depends on that setting.
 * Tests create instruments through admin calls. They run them by posting chat messages that carry
 * "/action" lines, then poll the resulting activity until it completes or fails. The plugin tests
 * build a throwaway JAR that holds only a manifest naming GreeterPluginInstrument, so the class
 * must be found outside the JAR.
 */
package unnamed

import hefty.core.instrument.*
import io.circe.Json

import java.nio.file.{Files, Path}
import java.util.jar.{JarEntry, JarOutputStream}
import scala.concurrent.{ExecutionContext, Future}

/** A plugin instrument compiled with the tests; the plugin JAR only carries its manifest naming it. */
final class GreeterPluginInstrument(config: Map[String, String]) extends Instrument:
  /**
   * With no config, every lookup of "greeting" falls back to "hello", which the install test
   * expects to see as "Greets hello".
   */
  def this() = this(Map.empty)
  def name: String = "plugin_greeter"
  val origin: InstrumentOrigin = InstrumentOrigin.Internal
  def riskLevel: RiskLevel = RiskLevel.ReadOnly
  /**
   * The description embeds the current greeting, so a live config change shows in the instrument
   * detail; for example, setting the greeting to "ahoy" yields "Greets ahoy".
   */
  def metadata: InstrumentMetadata = InstrumentMetadata(name, InstrumentCategory.System,
    s"Greets ${config.getOrElse("greeting", "hello")}", AccessMode.Shared, Platform.All, Json.obj(), Json.obj())
  def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] =
    // Returns the greeting itself as standard output and does no I/O, which fits its ReadOnly risk
    // level.
    Future.successful(InstrumentResult.stdio(config.getOrElse("greeting", "hello")))
  def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)

/** Instruments: list, timeouts, an API endpoint instrument run through the chat, an MCP endpoint,
  * plugin install, and the role ceiling that hides risky instruments from users. */
class InstrumentsPluginsTest extends ServerSuite:

  // Users may use instruments up to NetworkRead only; admins keep Critical.
  override protected def extraConfig: String = """hefty.instruments.role-max-risk.user = "NetworkRead""""

  /**
   * Started in beforeAll on port 0 so the OS picks a free port; apiEndpoint's default base reads
   * its baseUrl, so that default only works after beforeAll.
   */
  private var web: stubs.WebServer = null
  override def beforeAll(): Unit =
    super.beforeAll()
    web = stubs.WebServer.start(0)
  override def afterAll(): Unit =
    // The null check covers a start that failed; the finally block runs the suite's own teardown
    // even if stopping the web service throws.
    try if web != null then web.stop() finally super.afterAll()

  private def names(r: TestServer.Res): List[String] =
    // Collects the "name" of each element of the "items" array and drops elements that have no
    // string name; a missing or non-array "items" makes toOption.get throw and fails the test.
    r.json.hcursor.downField("items").as[List[Json]].toOption.get.flatMap(_.hcursor.get[String]("name").toOption)

  /**
   * Builds an endpoint definition whose URL template carries a {q} placeholder, which the tests
   * fill from the action's arguments. The id and name are the same string, and the risk defaults
   * to NetworkRead, exactly the user ceiling. The timeout is 10 seconds.
   */
  private def apiEndpoint(name: String, risk: String = "NetworkRead", base: String = web.baseUrl, headers: Json = Json.obj()): Json = Json.obj(
    "id" -> Json.fromString(name), "name" -> Json.fromString(name),
    "description" -> Json.fromString("Looks a word up in the echo service"),
    "method" -> Json.fromString("GET"), "urlTemplate" -> Json.fromString(s"$base/api/lookup?q={q}"),
    "headers" -> headers, "bodyTemplate" -> Json.Null, "responseMapping" -> Json.Null,
    "secretRefs" -> Json.arr(), "riskLevel" -> Json.fromString(risk), "timeoutMs" -> Json.fromLong(10000))

  /**
   * Creates an account that holds only the "user" role, asserts 201, then logs in and returns that
   * account's token.
   */
  private def newUser(admin: String, name: String): String =
    val r = server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString(name),
      "password" -> Json.fromString("user-pass-1"), "roles" -> Json.arr(Json.fromString("user"))), admin)
    assertEquals(r.status, 201, r.body)
    server.login(name, "user-pass-1")

  private def finished(token: String, activityId: String): Json =
    // Polls for up to 60 seconds; a non-200 status or any other status keeps polling. A "failed"
    // activity also ends the wait, so callers must check the response text themselves.
    server.eventually(60000) {
      val r = server.get(s"/api/v1/activities/$activityId", token)
      Option.when(r.status == 200 && r.json.hcursor.get[String]("status").exists(Set("completed", "failed")))(r.json)
    }

  test("instruments are listed with their details; unknown names are 404") {
    val admin = server.setupAndLogin()
    val list = server.get("/api/v1/instruments", admin)
    assertEquals(list.status, 200, list.body)
    val all = names(list)
    assert(all.nonEmpty, list.body)
    // Uses whichever instrument is listed first, so the test relies on no particular built-in
    // instrument.
    val detail = server.get(s"/api/v1/instruments/${all.head}", admin)
    assertEquals(detail.status, 200, detail.body)
    assertEquals(detail.json.hcursor.get[String]("name"), Right(all.head))
    assertEquals(server.get("/api/v1/instruments/no_such_instrument", admin).status, 404)
    assertEquals(server.get("/api/v1/instruments").status, 401)
  }

  test("timeout overrides are saved and change an instrument's effective maximum") {
    val admin = server.setupAndLogin()
    val name = names(server.get("/api/v1/instruments", admin)).head
    // Overrides only maxMs for one instrument; reading back, effectiveMaxMs must equal the
    // override, 4321, and hasOverride must be true.
    val put = server.put("/api/v1/instruments/timeouts", Json.obj("overrides" -> Json.obj(
      name -> Json.obj("maxMs" -> Json.fromLong(4321)))), admin)
    assertEquals(put.status, 200, put.body)
    val got = server.get("/api/v1/instruments/timeouts", admin)
    assertEquals(got.status, 200, got.body)
    // The .get on find fails the test if the overridden instrument is missing from the
    // "instruments" array.
    val entry = got.json.hcursor.downField("instruments").as[List[Json]].toOption.get
      .find(_.hcursor.get[String]("name").contains(name)).get.hcursor
    assertEquals(entry.get[Boolean]("hasOverride"), Right(true), got.body)
    assertEquals(entry.get[Long]("effectiveMaxMs"), Right(4321L), got.body)
  }

  test("an API endpoint instrument is created and the chat runs it against the web service") {
    val admin = server.setupAndLogin()
    // Stores the two secrets that the endpoint's headers reference as {{secret:key}} placeholders;
    // the assertions below expect each value in the echoed request.
    for (key, value) <- List("lookup_id" -> "id-4711", "lookup_token" -> "token-0815") do
      assertEquals(server.post("/api/v1/secrets", Json.obj("key" -> Json.fromString(key), "value" -> Json.fromString(value)), admin).status, 201)
    val created = server.post("/api/v1/instruments/api-endpoint", apiEndpoint("word_lookup", headers = Json.obj(
      "Api-Id" -> Json.fromString("{{secret:lookup_id}}"), "Api-Token" -> Json.fromString("{{secret:lookup_token}}"))), admin)
    assertEquals(created.status, 201, created.body)
    assertEquals(created.json.hcursor.get[String]("riskLevel"), Right("NetworkRead"))
    assert(names(server.get("/api/v1/instruments", admin)).contains("word_lookup"))

    // The "/action name {json}" line asks the chat to invoke word_lookup with q set to
    // "pelican42". The post answers 201 with an activityId, and the outcome appears only in the
    // finished activity's response.
    val chat = server.post("/api/v1/chat", Json.obj("message" -> Json.fromString(
      "Look it up\n/action word_lookup {\"q\":\"pelican42\"}")), admin)
    assertEquals(chat.status, 201, chat.body)
    val activityId = chat.json.hcursor.get[String]("activityId").toOption.get
    val activity = finished(admin, activityId)
    val response = activity.hcursor.get[String]("response").getOrElse("")
    assert(response.contains("word_lookup succeeded") && response.contains("pelican42"), activity.noSpaces)
    // Each secret header carries its own key's value.
    assert(response.contains("id-4711") && response.contains("token-0815"), response)

    // Dynamic instruments are deleted under /dynamic/; once removed, the instrument is unknown to
    // get, and a second delete is 404.
    assertEquals(server.delete("/api/v1/instruments/dynamic/word_lookup", admin).status, 204)
    assertEquals(server.get("/api/v1/instruments/word_lookup", admin).status, 404)
    assertEquals(server.delete("/api/v1/instruments/dynamic/word_lookup", admin).status, 404)
  }

  test("a user doesn't see an instrument above the user role's risk ceiling") {
    val admin = server.setupAndLogin()
    assertEquals(server.post("/api/v1/instruments/api-endpoint", apiEndpoint("safe_lookup"), admin).status, 201)
    // NetworkWrite lies above the user ceiling of NetworkRead, so risky_post must be hidden from
    // the user, while safe_lookup, at NetworkRead, stays visible.
    assertEquals(server.post("/api/v1/instruments/api-endpoint", apiEndpoint("risky_post", "NetworkWrite"), admin).status, 201)
    val user = newUser(admin, "ceiling-user")
    val visible = names(server.get("/api/v1/instruments", user))
    assert(visible.contains("safe_lookup") && !visible.contains("risky_post"), visible.toString)
    // Above the ceiling the user gets 404, not 403, so a hidden instrument looks the same as a
    // missing one; the admin still gets 200.
    assertEquals(server.get("/api/v1/instruments/risky_post", user).status, 404)
    assertEquals(server.get("/api/v1/instruments/risky_post", admin).status, 200)
    // The timeouts listing applies the same ceiling filter as the instrument list.
    val timeouts = server.get("/api/v1/instruments/timeouts", user)
    assert(timeouts.body.contains("safe_lookup") && !timeouts.body.contains("risky_post"), timeouts.body)
  }

  test("an API endpoint posted again under a new name replaces the old one, which then can't remove it") {
    val admin = server.setupAndLogin()
    assertEquals(server.post("/api/v1/instruments/api-endpoint", apiEndpoint("first_name"), admin).status, 201)
    // deepMerge keeps the id "first_name" and changes only the name. The second post therefore
    // reuses the id under a new name, and the old name must then be unknown to both get and
    // delete.
    val renamed = apiEndpoint("first_name").deepMerge(Json.obj("name" -> Json.fromString("second_name")))
    assertEquals(server.post("/api/v1/instruments/api-endpoint", renamed, admin).status, 201)
    assertEquals(server.get("/api/v1/instruments/first_name", admin).status, 404)
    assertEquals(server.delete("/api/v1/instruments/dynamic/first_name", admin).status, 404)
    assertEquals(server.get("/api/v1/instruments/second_name", admin).status, 200)
  }

  test("a user's chat runs an instrument within the role ceiling but not one above it") {
    val admin = server.setupAndLogin()
    // A web service of its own: the stand-in answers only the first request of a kept-alive connection.
    val own = stubs.WebServer.start(0)
    try
      // The creation statuses go unchecked here; the chat outcome below shows whether both
      // instruments exist.
      server.post("/api/v1/instruments/api-endpoint", apiEndpoint("safe_fetch", base = own.baseUrl), admin)
      server.post("/api/v1/instruments/api-endpoint", apiEndpoint("risky_send", "NetworkWrite", own.baseUrl), admin)
      val user = newUser(admin, "chat-user")
      val chat = server.post("/api/v1/chat", Json.obj("message" -> Json.fromString(
        "Do both\n/action safe_fetch {\"q\":\"heron7\"}\n/action risky_send {\"q\":\"zebra9\"}")), user)
      assertEquals(chat.status, 201, chat.body)
      val response = finished(user, chat.json.hcursor.get[String]("activityId").toOption.get)
        .hcursor.get[String]("response").getOrElse("")
      assert(response.contains("safe_fetch succeeded") && response.contains("heron7"), response)
      // The ceiling also governs execution: for the user, the instrument above it fails as "not
      // found" instead of running.
      assert(response.contains("risky_send failed") && response.contains("not found"), response)
    finally own.stop()
  }

  test("web_assist sends no credentials to a redirect's other host and reports an error status without a body") {
    val admin = server.setupAndLogin()
    val otherHost = web.baseUrl.replace("127.0.0.1", "localhost")
    // The first action sends an Authorization header to a URL that redirects to the other host;
    // the second reads a page that answers 404.
    val chat = server.post("/api/v1/chat", Json.obj("message" -> Json.fromString("Fetch them\n" +
      s"""/action web_assist {"url":"${web.baseUrl}/redirect?to=$otherHost/api/moved","headers":{"Authorization":"Bearer tok-9"}}""" + "\n" +
      s"""/action web_assist {"mode":"read","url":"${web.baseUrl}/status/404"}""")), admin)
    assertEquals(chat.status, 201, chat.body)
    val response = finished(admin, chat.json.hcursor.get[String]("activityId").toOption.get).hcursor.get[String]("response").getOrElse("")
    // The redirect target must appear in the response while no "authorization" header does, which
    // shows the header was not carried to the other host.
    assert(response.contains("/api/moved") && !response.contains("\"authorization\""), response)
    assert(response.contains("HTTP 404"), response)
  }

  test("a dynamic instrument needs a name and a known source type") {
    val admin = server.setupAndLogin()
    // A missing name is rejected with 400 before the source type matters; an unknown source type
    // is rejected with 400 too.
    val noName = server.post("/api/v1/instruments/dynamic", Json.obj("sourceType" -> Json.fromString("api_endpoint"),
      "config" -> Json.obj()), admin)
    assertEquals(noName.status, 400, noName.body)
    val unknown = server.post("/api/v1/instruments/dynamic", Json.obj("name" -> Json.fromString("x"),
      "sourceType" -> Json.fromString("carrier_pigeon"), "config" -> Json.obj()), admin)
    assertEquals(unknown.status, 400, unknown.body)
  }

  test("an MCP endpoint is registered, its tools become instruments, and it is removed with them") {
    // assume skips the test, rather than failing it, when the MCP server's packages are not
    // installed.
    assume(stubs.McpServer.installed(), "run `npm ci` at the repository root first")
    val mcp = stubs.McpServer.start(0)
    try
      val admin = server.setupAndLogin()
      val r = server.post("/api/v1/instruments/mcp-client", Json.obj("url" -> Json.fromString(mcp.url),
        "id" -> Json.fromString("everything")), admin)
      assertEquals(r.status, 201, r.body)
      val tools = r.json.hcursor.downField("tools").as[List[Json]].toOption.get
      val echo = tools.find(_.hcursor.get[String]("name").contains("echo")).getOrElse(fail(s"no echo tool: ${r.body}"))
      // Takes the instrument name from the response rather than building it, so the test does not
      // depend on how the server derives instrument names from tool names.
      val instrument = echo.hcursor.get[String]("instrumentName").toOption.get
      val endpoints = server.get("/api/v1/instruments/mcp-endpoints", admin)
      assert(endpoints.body.contains("everything"), endpoints.body)
      assertEquals(server.get(s"/api/v1/instruments/$instrument", admin).status, 200)
      // Its instruments are removed only with the endpoint.
      assertEquals(server.delete(s"/api/v1/instruments/dynamic/$instrument", admin).status, 400)
      // Deleting the endpoint takes its instruments with it; the instrument then answers 404, and
      // so does a second delete of the endpoint.
      assertEquals(server.delete("/api/v1/instruments/mcp-endpoints/everything", admin).status, 204)
      assertEquals(server.get(s"/api/v1/instruments/$instrument", admin).status, 404)
      assertEquals(server.delete("/api/v1/instruments/mcp-endpoints/everything", admin).status, 404)
    finally mcp.stop()
  }

  /** An MCP server that keeps no session: it answers each JSON-RPC request on its own. */
  private def sessionlessMcp(): com.sun.net.httpserver.HttpServer =
    // Binds to loopback on port 0, so the caller reads the port from getAddress.
    val http = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
    // Each POST to /mcp is answered from its own body alone. "initialize" and "tools/list" get
    // fixed results, with one tool named "shout", and other methods get an empty result. A message
    // without an "id" is a notification, so it gets 202 with no body, the -1 length, while a
    // request gets 200 with the result under its id.
    http.createContext("/mcp", ex =>
      val request = io.circe.parser.parse(String(ex.getRequestBody.readAllBytes(), "UTF-8")).toOption.get.hcursor
      val result = request.get[String]("method") match
        case Right("initialize") => Json.obj("protocolVersion" -> Json.fromString("2024-11-05"), "capabilities" -> Json.obj(
          "tools" -> Json.obj()), "serverInfo" -> Json.obj("name" -> Json.fromString("plain"), "version" -> Json.fromString("1")))
        case Right("tools/list") => Json.obj("tools" -> Json.arr(Json.obj("name" -> Json.fromString("shout"),
          "description" -> Json.fromString("Shouts a word"), "inputSchema" -> Json.obj("type" -> Json.fromString("object")))))
        case _ => Json.obj()
      val body = request.get[Json]("id").toOption.map(id =>
        Json.obj("jsonrpc" -> Json.fromString("2.0"), "id" -> id, "result" -> result).noSpaces.getBytes("UTF-8"))
      ex.getResponseHeaders.set("Content-Type", "application/json")
      ex.sendResponseHeaders(if body.isDefined then 200 else 202, body.fold(-1L)(_.length.toLong))
      body.foreach(ex.getResponseBody.write)
      ex.close())
    // The server starts before it is returned; the caller stops it with delay 0 in finally.
    http.start()
    http

  test("an MCP server that keeps no session is connected and its tools listed") {
    val mcp = sessionlessMcp()
    try
      val admin = server.setupAndLogin()
      val r = server.post("/api/v1/instruments/mcp-client", Json.obj("url" -> Json.fromString(
        s"http://127.0.0.1:${mcp.getAddress.getPort}/mcp"), "id" -> Json.fromString("plain")), admin)
      assertEquals(r.status, 201, r.body)
      // The registration response must list the "shout" tool taken from tools/list.
      assert(r.body.contains("shout"), r.body)
    finally mcp.stop(0)
  }

  private def pluginJar(manifest: Json): Path =
    // The temporary file is deleted when the JVM exits. The finally block closes the stream, which
    // writes the JAR's directory even if writing the entry fails.
    val jar = Files.createTempFile("plugin-", ".jar")
    jar.toFile.deleteOnExit()
    val out = JarOutputStream(Files.newOutputStream(jar))
    try
      out.putNextEntry(JarEntry("hefty-plugin.json"))
      out.write(manifest.noSpaces.getBytes("UTF-8"))
      out.closeEntry()
    finally out.close()
    jar

  /**
   * Builds a plugin manifest whose "instruments" array lists fully qualified class names, in the
   * order given, with an object-typed config schema.
   */
  private def manifest(id: String, classes: String*): Json = Json.obj(
    "id" -> Json.fromString(id), "name" -> Json.fromString("Greeter"), "version" -> Json.fromString("1.0.0"),
    "instruments" -> Json.arr(classes.map(Json.fromString)*),
    "configSchema" -> Json.obj("type" -> Json.fromString("object")))

  test("a plugin JAR is installed, its instrument registered and configured live, then unloaded") {
    val admin = server.setupAndLogin()
    // getName yields the class's binary name, which the server must load without the JAR, since
    // the JAR carries no classes.
    val jar = pluginJar(manifest("greeter", classOf[GreeterPluginInstrument].getName))
    val r = server.post("/api/v1/plugins/install", Json.obj("jarPath" -> Json.fromString(jar.toString)), admin)
    assertEquals(r.status, 201, r.body)
    assert(server.get("/api/v1/plugins", admin).body.contains("greeter"))
    val detail = server.get("/api/v1/instruments/plugin_greeter", admin)
    assertEquals(detail.status, 200, detail.body)
    assert(detail.body.contains("Greets hello"), detail.body)

    val cfg = server.put("/api/v1/plugins/greeter/config", Json.obj("greeting" -> Json.fromString("ahoy")), admin)
    // appliedLive true means the new config reached the registered instrument without a reinstall,
    // so the description changes to "Greets ahoy".
    assertEquals(cfg.json.hcursor.get[Boolean]("appliedLive"), Right(true), cfg.body)
    assert(server.get("/api/v1/instruments/plugin_greeter", admin).body.contains("Greets ahoy"))
    assertEquals(server.get("/api/v1/plugins/greeter/config-schema", admin).status, 200)

    // Installing the same JAR again while the plugin "greeter" is installed is rejected with 400.
    assertEquals(server.post("/api/v1/plugins/install", Json.obj("jarPath" -> Json.fromString(jar.toString)), admin).status, 400)
    // Deleting the plugin unloads it, so both its instrument and the plugin itself answer 404
    // afterwards.
    assertEquals(server.delete("/api/v1/plugins/greeter", admin).status, 204)
    assertEquals(server.get("/api/v1/instruments/plugin_greeter", admin).status, 404)
    assertEquals(server.get("/api/v1/plugins/greeter", admin).status, 404)
  }

  test("a plugin whose class is missing fails to install and is listed as failed") {
    val admin = server.setupAndLogin()
    // A class name that can't be loaded fails the install with 400 and "Class not found", and the
    // plugin is listed under failed with the code class_not_found.
    val jar = pluginJar(manifest("broken", "no.such.PluginClass"))
    val r = server.post("/api/v1/plugins/install", Json.obj("jarPath" -> Json.fromString(jar.toString)), admin)
    assertEquals(r.status, 400, r.body)
    assert(r.body.contains("Class not found"), r.body)
    assert(server.get("/api/v1/plugins/failed", admin).body.contains("class_not_found"))
    // A JAR path that does not exist is also rejected with 400.
    val missing = server.post("/api/v1/plugins/install", Json.obj("jarPath" -> Json.fromString("/nonexistent/x.jar")), admin)
    assertEquals(missing.status, 400, missing.body)
  }
