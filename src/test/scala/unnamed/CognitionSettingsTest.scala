/*
 * Checks the cognition settings endpoints of a running server: reading and saving the config,
 * changing the text model, system status, connection probes, model pulls, and fallback between LLM
 * providers. One admin token is made lazily and shared by all tests. Helpers read the current
 * config and rebuild it with a changed first provider before each PUT, so each test starts from
 * whatever config earlier tests saved. The pull failure rule for the model server is a system
 * property present only while the suite starts.
 */
package unnamed

import io.circe.Json

/** Cognition settings (config, text model, status, connection tests), model download through the
  * model stand-in's Ollama API, and the provider fallback and error paths. */
class CognitionSettingsTest extends ServerSuite:

  // Pulls of models whose name starts with "broken-" fail in the stand-in (read when it starts).
  override def beforeAll(): Unit =
    // Models whose names match the regex ^broken- fail to pull. The property is read at startup,
    // so it is set before super.beforeAll and cleared in finally, even if startup throws.
    System.setProperty("stubs.pull.fail", "^broken-")
    try super.beforeAll()
    finally System.clearProperty("stubs.pull.fail")

  /**
   * Holds the admin token so that setupAndLogin runs once per suite. null means no one is logged
   * in yet.
   */
  private var tokenCache: String = null
  private def token: String =
    if tokenCache == null then tokenCache = server.setupAndLogin()
    tokenCache

  private def config: Json =
    val r = server.get("/api/v1/system/cognition-config", token)
    assertEquals(r.status, 200, r.body)
    // If the reply has no config field, focus.get throws and the test fails.
    r.json.hcursor.downField("config").focus.get

  /** The current config with the first LLM provider's fields replaced. */
  private def withFirstLlm(fields: (String, Json)*): Json =
    val c = config
    // The merged provider replaces the whole llmProviders array, because deepMerge does not merge
    // arrays. For example, providers [a, b] with textModel x become just [a with textModel x].
    val llm = c.hcursor.downField("llmProviders").downArray.focus.get.deepMerge(Json.obj(fields*))
    c.deepMerge(Json.obj("llmProviders" -> Json.arr(llm)))

  private def status: Json = server.get("/api/v1/system/status", token).json

  /**
   * Asks the server for the models of the Ollama backend at the model server's URL, and reports
   * whether any name starts with the given prefix. A non-200 reply counts as not listed.
   */
  private def listed(model: String): Boolean =
    val r = server.post("/api/v1/system/cognition-models",
      Json.obj("backend" -> Json.fromString("ollama"), "baseUrl" -> Json.fromString(server.model.baseUrl)), token)
    // values is None when models is not an array, and that also gives false.
    r.status == 200 && r.json.hcursor.downField("models").values.exists(_.exists(_.hcursor.get[String]("name").exists(_.startsWith(model))))

  test("cognition config is read with the catalogue and saved by an admin") {
    val r = server.get("/api/v1/system/cognition-config", token)
    assertEquals(r.status, 200, r.body)
    val c = r.json.hcursor
    assertEquals(c.get[Boolean]("configured"), Right(true))
    assertEquals(c.downField("config").downField("llmProviders").downArray.get[String]("baseUrl"), Right(server.model.baseUrl))
    assert(c.downField("providers").values.exists(_.nonEmpty), r.body)
    // Saves the fetched config with maxReflectionLoops set to 7. Reading it back must then show 7.
    val saved = server.put("/api/v1/system/cognition-config", config.deepMerge(Json.obj("maxReflectionLoops" -> Json.fromInt(7))), token)
    assertEquals(saved.status, 200, saved.body)
    assertEquals(config.hcursor.get[Int]("maxReflectionLoops"), Right(7))
    // Without a token the save is refused with 401.
    assertEquals(server.put("/api/v1/system/cognition-config", config).status, 401)
  }

  test("PUT text-model changes the first provider's model; a blank name is refused") {
    val r = server.put("/api/v1/system/text-model", Json.obj("model" -> Json.fromString("nomic-embed-text")), token)
    assertEquals(r.status, 200, r.body)
    assertEquals(config.hcursor.downField("llmProviders").downArray.get[String]("textModel"), Right("nomic-embed-text"))
    // A name made only of whitespace is refused with 400.
    assertEquals(server.put("/api/v1/system/text-model", Json.obj("model" -> Json.fromString(" ")), token).status, 400)
    // The model is set back so that later tests start from it.
    assertEquals(server.put("/api/v1/system/text-model", Json.obj("model" -> Json.fromString("gemma4:e4b")), token).status, 200)
  }

  test("system status reports a configured cognition with its providers") {
    val s = status.hcursor
    assertEquals(s.get[Boolean]("cognitionConfigured"), Right(true), status.noSpaces)
    // Either healthy or degraded is accepted.
    assert(s.get[String]("cognitionStatus").exists(Set("healthy", "degraded")), status.noSpaces)
    assertEquals(s.downField("llmProviders").downArray.get[String]("baseUrl"), Right(server.model.baseUrl))
  }

  test("connection tests: the running provider is available, a closed port is not") {
    // An empty body tests the provider that is already configured.
    val mm = server.post("/api/v1/system/test-connection", Json.obj(), token)
    assertEquals(mm.status, 200, mm.body)
    assertEquals(mm.json.hcursor.get[Boolean]("available"), Right(true), mm.body)
    def probe(backend: String, url: String) = server.post("/api/v1/system/cognition-test",
      Json.obj("backend" -> Json.fromString(backend), "baseUrl" -> Json.fromString(url)), token)
    val up = probe("ollama", server.model.baseUrl)
    assertEquals(up.json.hcursor.get[Boolean]("available"), Right(true), up.body)
    // A closed local port still gets a 200 reply, with available set to false.
    val down = probe("openai-compatible", "http://127.0.0.1:1/v1")
    assertEquals(down.status, 200, down.body)
    assertEquals(down.json.hcursor.get[Boolean]("available"), Right(false), down.body)
    // A plain user probes no address through the server.
    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("prober"), "password" -> Json.fromString("prober-pass-1"),
      "roles" -> Json.arr(Json.fromString("user"))), token)
    val user = server.login("prober", "prober-pass-1")
    for endpoint <- List("cognition-test", "cognition-models") do
      val refused = server.post(s"/api/v1/system/$endpoint",
        Json.obj("backend" -> Json.fromString("ollama"), "baseUrl" -> Json.fromString(server.model.baseUrl)), user)
      // Either 401 or 403 counts as a refusal.
      assert(refused.status == 401 || refused.status == 403, refused.toString)
  }

  test("a new text model is pulled from the provider, then listed and the models are ready") {
    // The model must be absent first, so its later listing can only come from the pull started by
    // saving the config.
    assert(!listed("qwen3:0.6b"))
    val r = server.put("/api/v1/system/cognition-config", withFirstLlm("textModel" -> Json.fromString("qwen3:0.6b")), token)
    assertEquals(r.status, 200, r.body)
    // Polls until the model is listed and the status also reports modelsReady true.
    server.eventually()(Option.when(listed("qwen3:0.6b") && status.hcursor.get[Boolean]("modelsReady").contains(true))(()))
  }

  test("a failing pull leaves the model unlisted and the models not ready") {
    val r = server.put("/api/v1/system/cognition-config", withFirstLlm("textModel" -> Json.fromString("broken-model")), token)
    assertEquals(r.status, 200, r.body)
    // A fixed wait instead of polling, because the outcome checked here is an absence that no poll
    // could confirm.
    Thread.sleep(1500) // the stand-in answers a pull within milliseconds
    assert(!listed("broken-model"))
    assertEquals(status.hcursor.get[Boolean]("modelsReady"), Right(false))
  }

  test("a provider that is down falls back to the next one; with none left the chat fails") {
    val c = config
    val good = c.hcursor.downField("llmProviders").downArray.focus.get.deepMerge(Json.obj("textModel" -> Json.fromString("gemma4:e4b")))
    // A copy of the working provider that differs only in pointing at a closed port.
    val dead = good.deepMerge(Json.obj("baseUrl" -> Json.fromString("http://127.0.0.1:1")))
    def chat(): Json =
      val r = server.post("/api/v1/chat", Json.obj("message" -> Json.fromString("What is 17 * 23?")), token)
      assertEquals(r.status, 201, r.body)
      val id = r.json.hcursor.get[String]("activityId").toOption.get
      server.eventually(60000) {
        val a = server.get(s"/api/v1/activities/$id", token)
        Option.when(a.status == 200 && a.json.hcursor.get[String]("status").exists(Set("completed", "failed")))(a.json)
      }
    // The dead provider is listed first, so an answer containing 391 shows the chat fell back to
    // the second one.
    assertEquals(server.put("/api/v1/system/cognition-config", c.deepMerge(Json.obj("llmProviders" -> Json.arr(dead, good))), token).status, 200)
    val answered = chat()
    assertEquals(answered.hcursor.get[String]("status"), Right("completed"), answered.noSpaces)
    assert(answered.hcursor.get[String]("response").exists(_.contains("391")), answered.noSpaces)
    // An OpenAI-compatible provider on a closed port: no model pull shares its connection pool.
    val deadRemote = good.deepMerge(Json.obj("provider" -> Json.fromString("openai-compatible"), "backend" -> Json.fromString("openai"),
      "baseUrl" -> Json.fromString("http://127.0.0.1:2/v1"), "textApiKey" -> Json.fromString("sk-none")))
    // With only the unreachable OpenAI-compatible provider configured, nothing can answer. The
    // activity must therefore end as failed within the 60 second poll.
    assertEquals(server.put("/api/v1/system/cognition-config", c.deepMerge(Json.obj("llmProviders" -> Json.arr(deadRemote))), token).status, 200)
    val failed = chat()
    assertEquals(failed.hcursor.get[String]("status"), Right("failed"), failed.noSpaces)
  }
