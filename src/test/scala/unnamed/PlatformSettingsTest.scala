/*
 * Exercises platform integration, translations, upgrade settings and log reading through the HTTP
 * API. A PlatformStub is started lazily on a free port, and extraConfig points the server at its
 * baseUrl with an API key and error-log submission switched on. The tests read the stub's
 * /stub/state page to see what the server sent it. Platform syncing happens in the background, so
 * its effects are awaited with server.eventually. The settings routes are checked directly for
 * their 200, 400, 401 and 403 answers.
 */
package unnamed

import io.circe.Json

/** Platform sync against the platform stand-in, i18n, the upgrade config and the system logs. */
class PlatformSettingsTest extends ServerSuite:

  /**
   * Lazy, so the stub starts on first use, when extraConfig reads its baseUrl; port 0 takes any
   * free port, and the stub is given the same key as the config.
   */
  private lazy val platform = stubs.PlatformStub("127.0.0.1", 0, Some("test-key")).start()

  override def extraConfig: String =
    s"""hefty.platform.enabled = true
       |hefty.platform.url = "${platform.baseUrl}"
       |hefty.platform.api-key = "test-key"
       |hefty.platform.submit-error-logs = true
       |""".stripMargin

  override def afterAll(): Unit =
    // The stub is stopped even if the parent cleanup throws.
    try super.afterAll() finally platform.stop()

  private def s(v: String) = Json.fromString(v)

  test("platform: config, connection test, services; the agent registers and sends its warnings and errors") {
    // The log buffer is one per JVM: drop what the test classes before this one left in it.
    hefty.core.platform.PlatformLogBuffer.drain()
    // Logs one warning and one error whose texts are later searched for in what the stub received.
    val probe = org.slf4j.LoggerFactory.getLogger("unnamed.PlatformProbe")
    probe.warn("platform warning probe")
    probe.error("platform error probe")
    val token = server.setupAndLogin()
    val cfg = server.get("/api/v1/platform/config", token)
    assertEquals(cfg.status, 200, cfg.body)
    assertEquals(cfg.json.hcursor.get[Boolean]("enabled"), Right(true))
    // hasApiKey reports that a key is set without returning the key itself.
    assertEquals(cfg.json.hcursor.get[Boolean]("hasApiKey"), Right(true))
    val test = server.post("/api/v1/platform/test", Json.obj(), token)
    assertEquals(test.json.hcursor.get[Boolean]("connected"), Right(true), test.body)
    val services = server.get("/api/v1/platform/services", token)
    assertEquals(services.status, 200, services.body)
    // The sync actor registers the agent with the platform on its own, and submits the logs.
    val agent = server.eventually(30000) {
      val st = io.circe.parser.parse(scala.io.Source.fromURL(platform.baseUrl + "/stub/state").mkString).toOption.get
      st.hcursor.downField("agents").downArray.focus.filter(a => a.noSpaces.contains("platform error probe") && a.noSpaces.contains("platform warning probe"))
    }
    assert(agent.hcursor.get[String]("agentId").isRight, agent.noSpaces)
    // Warnings and errors are expected in separate fields, and take(2000) keeps a failure message
    // short.
    assert(agent.hcursor.downField("warnings").focus.exists(_.noSpaces.contains("platform warning probe")), agent.noSpaces.take(2000))
    assert(agent.hcursor.downField("errors").focus.exists(_.noSpaces.contains("platform error probe")), agent.noSpaces.take(2000))
  }

  test("platform: a config change is kept and the key is never shown; without a session the routes answer 401") {
    val token = server.setupAndLogin()
    assertEquals(server.get("/api/v1/platform/config").status, 401)
    // The patch carries only syncIntervalMinutes; the reads below show the other fields, the key
    // among them, were kept.
    val put = server.put("/api/v1/platform/config", Json.obj("syncIntervalMinutes" -> Json.fromInt(30)), token)
    assertEquals(put.status, 200, put.body)
    val read = server.get("/api/v1/platform/config", token).json.hcursor
    assertEquals(read.get[Int]("syncIntervalMinutes"), Right(30))
    assertEquals(read.get[Boolean]("hasApiKey"), Right(true), "a patch without apiKey dropped the key")
    // The key's text must appear nowhere in the raw body.
    assert(!server.get("/api/v1/platform/config", token).body.contains("test-key"))
  }

  test("platform: a service operation becomes an instrument the chat runs for a credit, gone once the platform is off") {
    val token = server.setupAndLogin()
    // A def, so each call reads the instrument list afresh; it looks for the instrument named
    // web_search.
    def platformInstrument = server.get("/api/v1/instruments", token).json.hcursor.downField("items").as[List[Json]]
      .toOption.get.find(_.hcursor.get[String]("name").contains("web_search"))
    val listed = server.eventually(30000)(platformInstrument)
    assertEquals(listed.hcursor.downField("origin").get[String]("type"), Right("platform_service"), listed.noSpaces)
    // The /action line makes the chat run web_search with a query and a limit. The response must
    // report success and name the query, and the stub must record one credit.
    val chat = server.post("/api/v1/chat", Json.obj("message" -> s("Search\n/action web_search {\"query\":\"kestrel\",\"limit\":\"2\"}")), token)
    assertEquals(chat.status, 201, chat.body)
    val response = server.eventually(60000) {
      val a = server.get(s"/api/v1/activities/${chat.json.hcursor.get[String]("activityId").toOption.get}", token).json.hcursor
      // A settled activity with no response field yields an empty string, so the assertion after
      // it fails with that text.
      Option.when(a.get[String]("status").exists(Set("completed", "failed")))(a.get[String]("response").getOrElse(""))
    }
    assert(response.contains("web_search succeeded") && response.contains("kestrel, page 2"), response)
    val usage = io.circe.parser.parse(scala.io.Source.fromURL(platform.baseUrl + "/stub/state").mkString).toOption.get
    assertEquals(usage.hcursor.downField("usage").downField("web_search").get[Int]("creditsUsed"), Right(1))
    // Turning the platform off must remove the instrument; the poll ends once the lookup finds
    // none.
    assertEquals(server.put("/api/v1/platform/config", Json.obj("enabled" -> Json.False), token).status, 200)
    server.eventually(10000)(Option.when(platformInstrument.isEmpty)(()))
  }

  test("i18n: languages, translations by path and by the user's language setting, prompt fragments") {
    val token = server.setupAndLogin()
    val langs = server.get("/api/v1/i18n/languages")
    assertEquals(langs.status, 200, langs.body)
    val en = server.get("/api/v1/i18n/translations/en")
    assertEquals(en.status, 200)
    // The en translations object must have at least one key.
    assert(en.json.hcursor.downField("translations").keys.exists(_.nonEmpty), en.body.take(300))
    assertEquals(server.put("/api/v1/account/settings", Json.obj("language" -> s("pl")), token).status, 200)
    // With a token, the language comes from the user's setting, pl; without one it is en.
    assertEquals(server.get("/api/v1/i18n/translations", token).json.hcursor.get[String]("language"), Right("pl"))
    assertEquals(server.get("/api/v1/i18n/translations").json.hcursor.get[String]("language"), Right("en"))
    val prompts = server.get("/api/v1/i18n/prompts/en/base")
    assertEquals(prompts.status, 200, prompts.body)
    // A known language with an unknown prompt domain is a 404.
    assertEquals(server.get("/api/v1/i18n/prompts/en/no-such-domain").status, 404)
  }

  test("upgrade config: defaults, saved and read back, an incomplete body refused, session required") {
    val token = server.setupAndLogin()
    val dflt = server.get("/api/v1/agent/upgrade-config", token)
    assertEquals(dflt.status, 200, dflt.body)
    assertEquals(dflt.json.hcursor.get[Boolean]("betaEnabled"), Right(false))
    // The body sets three flags and leaves betaEnabled out, which then reads back as false.
    val body = Json.obj("majorEnabled" -> Json.False, "minorEnabled" -> Json.True, "patchEnabled" -> Json.True)
    val put = server.put("/api/v1/agent/upgrade-config", body, token)
    assertEquals(put.status, 200, put.body)
    val read = server.get("/api/v1/agent/upgrade-config", token).json.hcursor
    assertEquals(read.get[Boolean]("majorEnabled"), Right(false))
    assertEquals(read.get[Boolean]("betaEnabled"), Right(false))
    // A body with only majorEnabled is refused as incomplete.
    assertEquals(server.put("/api/v1/agent/upgrade-config", Json.obj("majorEnabled" -> Json.True), token).status, 400)
    assertEquals(server.get("/api/v1/agent/upgrade-config").status, 401)
  }

  test("upgrade config: a plain user may read it but not change it") {
    val admin = server.setupAndLogin()
    val created = server.post("/api/v1/admin/users", Json.obj("username" -> s("bob"), "displayName" -> s("Bob"),
      "password" -> s("user-pass-1"), "roles" -> Json.arr(s("user"))), admin)
    assertEquals(created.status, 201, created.body)
    val bob = server.login("bob", "user-pass-1")
    assertEquals(server.get("/api/v1/agent/upgrade-config", bob).status, 200)
    val body = Json.obj("majorEnabled" -> Json.True, "minorEnabled" -> Json.True, "patchEnabled" -> Json.True, "betaEnabled" -> Json.True)
    val refused = server.put("/api/v1/agent/upgrade-config", body, bob)
    // Either 401 or 403 counts as refused.
    assert(refused.status == 401 || refused.status == 403, refused.toString)
    // The admin still reads betaEnabled as false, so the refused write changed nothing.
    assertEquals(server.get("/api/v1/agent/upgrade-config", admin).json.hcursor.get[Boolean]("betaEnabled"), Right(false))
  }

  test("system logs: recent entries, level threshold, invalid level rejected, session required") {
    val token = server.setupAndLogin()
    // lines caps how many entries come back.
    val logs = server.get("/api/v1/logs?lines=5", token)
    assertEquals(logs.status, 200, logs.body)
    val entries = logs.json.hcursor.downField("logs").values.getOrElse(Nil)
    assert(entries.size <= 5, logs.body)
    val warn = server.get("/api/v1/logs?level=WARN&lines=500", token).json.hcursor.downField("logs").values.getOrElse(Nil)
    // With level WARN, only WARN and ERROR entries may appear; an entry without a level reads as
    // empty and fails the check.
    assert(warn.forall(e => Set("WARN", "ERROR").contains(e.hcursor.get[String]("level").getOrElse(""))), warn.toString)
    // An unknown level name is a 400.
    assertEquals(server.get("/api/v1/logs?level=LOUD", token).status, 400)
    assertEquals(server.get("/api/v1/logs").status, 401)
  }
