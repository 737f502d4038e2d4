/*
 * Drives the server's HTTP API end to end to check learning, the knowledge pipeline and feedback.
 * Each test logs in with setupAndLogin. completedChat starts a chat and polls its activity until
 * it settles, and importSkills loads skill items and recovers their ids by name. Those ids are
 * then fed to the pipeline, knowledge and feedback routes. The pipeline is exercised in the order
 * audit, enrich, then dedup confirmation. Learning results are polled with server.eventually
 * because analysis runs after the activity has settled.
 */
package unnamed

import io.circe.Json

/** Learnings and feedback: after a chat activity completes, the knowledge pipeline audits the
  * knowledge, enriches and merges it; feedback is submitted against an activity; and the error
  * paths those rest on. */
class LearningFeedbackTest extends ServerSuite:

  /**
   * Wraps a string as a JSON string value; every request field built in this file goes through it.
   */
  private def s(v: String) = Json.fromString(v)

  /** Chats and waits until the activity has completed; returns its id. */
  private def completedChat(token: String, message: String): String =
    // The chat route must answer 201 with an activityId, and the activity runs on after that
    // answer, so its end can only be seen by polling.
    val r = server.post("/api/v1/chat", Json.obj("message" -> s(message)), token)
    assertEquals(r.status, 201, r.body)
    val id = r.json.hcursor.get[String]("activityId").toOption.get
    // Polls for up to 60 seconds, and the block yields Some only once the activity reads back with
    // status completed or failed. A failed run therefore also ends the wait, and the id is still
    // returned.
    server.eventually(60000) {
      val a = server.get(s"/api/v1/activities/$id", token)
      Option.when(a.status == 200 && a.json.hcursor.get[String]("status").exists(Set("completed", "failed")))(a.json)
    }
    id

  /**
   * Posts all given items as one import bundle, then reads back every skill the user can list and
   * maps each name to its id. For example, skill("water cacti") is later found as ids("water
   * cacti"). Two skills with the same name leave one entry, since toMap keeps the last.
   */
  private def importSkills(token: String, items: Json*): Map[String, String] =
    val b = Json.obj("format" -> s("lumen-knowledge-bundle"), "version" -> Json.fromInt(1), "items" -> Json.arr(items*))
    val r = server.post("/api/v1/knowledge/import", b, token)
    assertEquals(r.status, 200, r.body)
    server.get("/api/v1/knowledge?knowledgeType=skill", token).json.hcursor.downField("items").as[List[Json]].toOption.get
      .map(i => i.hcursor.get[String]("name").toOption.get -> i.hcursor.get[String]("id").toOption.get).toMap

  /**
   * Builds a skill whose description and guidance come from the name; "water a cactus" gives "How
   * to water a cactus". Keywords may be left empty, which is the case the audit below expects to
   * report.
   */
  private def skill(name: String, keywords: String*): Json = Json.obj(
    "knowledgeType" -> s("skill"), "name" -> s(name), "description" -> s(s"How to $name"),
    "guidance" -> s(s"Steps to $name carefully"), "keywords" -> Json.arr(keywords.map(s)*))

  test("a completed chat is analysed for learnings; the pipeline audits the knowledge, enriches an item and merges duplicates") {
    val token = server.setupAndLogin()
    val act = completedChat(token, "How do I water a cactus?")
    // The conversation id is read from the settled activity because the update tracker is keyed by
    // conversation, not by activity.
    val cid = server.get(s"/api/v1/activities/$act", token).json.hcursor.get[String]("conversationId").toOption.get
    // The learning coordinator analyses the completed activity and stores what it taught. A chat
    // that ran no action counts as failed, so the model stand-in derives an antipattern from the
    // request, which the knowledge list then shows.
    val learned = server.eventually(30000)(Option(KnowledgeUpdateTracker.latestUpdates.get(cid)))
    // The tracked update must point back to this activity and report exactly one antipattern.
    assertEquals(learned.activityId, act)
    assertEquals(learned.antipatternCount, 1)
    val listedItems = server.get("/api/v1/knowledge?knowledgeType=antipattern", token)
    assert(listedItems.body.contains("\"Failed: How do I water a cactus\""), listedItems.body)
    // The first skill has no keywords, for the audit. The second has keywords, is enriched, and
    // stays as the merge primary. The third takes no part in the merge.
    val ids = importSkills(token, skill("water a cactus"), skill("water cacti", "cactus", "water"), skill("water a succulent", "succulent"))

    // Audit takes no body, and its missingKeywords entries are matched by serialized text
    // containing the keyword-less skill's id.
    val audit = server.post("/api/v1/knowledge/pipeline/audit", token = token)
    assertEquals(audit.status, 200, audit.body)
    val missing = audit.json.hcursor.downField("missingKeywords").as[List[Json]].toOption.get
    assert(missing.exists(_.noSpaces.contains(ids("water a cactus"))), audit.body)

    // Enrich keeps the item's own keywords and adds those derived from its text.
    val enrich = server.post("/api/v1/knowledge/pipeline/enrich", Json.obj("itemIds" -> Json.arr(s(ids("water cacti")))), token)
    // Only the one id in itemIds is enriched, so the reported count is 1.
    assertEquals(enrich.json.hcursor.get[Int]("enriched"), Right(1), enrich.body)
    val enriched = server.get(s"/api/v1/knowledge/${ids("water cacti")}", token)
    // cactus and water were the item's own keywords; cacti must be one derived from its text.
    assert(List("\"cactus\"", "\"water\"", "\"cacti\"").forall(enriched.body.contains), enriched.body)

    // One approval keeps "water cacti" as the primary and folds "water a cactus" into it.
    val approvals = Json.arr(Json.obj("primaryId" -> s(ids("water cacti")), "secondaryIds" -> Json.arr(s(ids("water a cactus")))))
    val merged = server.post("/api/v1/knowledge/pipeline/dedup/confirm", Json.obj("dedupApprovals" -> approvals), token)
    assertEquals(merged.status, 200, merged.body)
    val secondary = server.get(s"/api/v1/knowledge/${ids("water a cactus")}", token)
    // A merged secondary may be gone (404) or kept but no longer active; either passes, while the
    // primary must still read back with 200.
    assert(secondary.status == 404 || !secondary.body.contains("\"status\":\"active\""), secondary.body)
    assertEquals(server.get(s"/api/v1/knowledge/${ids("water cacti")}", token).status, 200)
  }

  test("learning sees the finished activity: a matched skill records its use and an example of the actions run") {
    val token = server.setupAndLogin()
    // The skill's keywords overlap the chat message below, so learning can match the skill to that
    // activity.
    val id = importSkills(token, skill("keep a note file", "note", "file", "keep"))("keep a note file")
    // Unlike the first test, this message carries an /action line, so the chat runs file_assist
    // with a write command.
    completedChat(token, "How do I keep a note file?\n" + """/action file_assist {"command":"write","path":"n.txt","content":"x"}""")
    // Polls the skill list until this skill's usageCount is exactly 1. After that single use,
    // effectivenessScore is expected to be 1.0.
    val listed = server.eventually(30000) {
      server.get("/api/v1/knowledge?knowledgeType=skill", token).json.hcursor.downField("items").as[List[Json]].toOption.get
        .find(i => i.hcursor.get[String]("id").contains(id) && i.hcursor.get[Int]("usageCount").contains(1))
    }
    assertEquals(listed.hcursor.get[Double]("effectivenessScore"), Right(1.0), listed.noSpaces)
    // The recorded example is polled for separately from the usage count. It must name the
    // instrument that ran and a success outcome.
    val item = server.eventually(10000)(Some(server.get(s"/api/v1/knowledge/$id", token).body).filter(_.contains("use_instrument(file_assist)")))
    assert(item.contains("\"outcome\":\"success\""), item)
  }

  test("feedback is submitted against an activity, and its request id is looked up") {
    val token = server.setupAndLogin()
    val activityId = completedChat(token, "Tell me about tulips")
    val r = server.post("/api/v1/feedback", Json.obj("type" -> s("bug"), "message" -> s("The answer was cut short"), "activityId" -> s(activityId)), token)
    assertEquals(r.status, 200, r.body)
    assertEquals(r.json.hcursor.get[Boolean]("submitted"), Right(true))
    // The owner may look up a request id for its own activity and gets 200; found is expected to
    // be false for this chat.
    val lookup = server.get(s"/api/v1/feedback/request-id/$activityId", token)
    assertEquals(lookup.status, 200, lookup.body)
    assertEquals(lookup.json.hcursor.get[Boolean]("found"), Right(false))
  }

  test("feedback and pipeline reject bad bodies, unknown activities and other users' activities") {
    val token = server.setupAndLogin()
    // This feedback body has type praise and no activityId, and it is refused with 400.
    assertEquals(server.post("/api/v1/feedback", Json.obj("type" -> s("praise"), "message" -> s("hi")), token).status, 400)
    assertEquals(server.get("/api/v1/feedback/request-id/no-such-activity", token).status, 404)
    // A dedup confirmation without dedupApprovals is a 400, and so is a refine confirmation whose
    // approval list is empty.
    assertEquals(server.post("/api/v1/knowledge/pipeline/dedup/confirm", Json.obj("phase" -> s("dedup")), token).status, 400)
    assertEquals(server.post("/api/v1/knowledge/pipeline/refine/confirm", Json.obj("refineApprovals" -> Json.arr()), token).status, 400)

    val activityId = completedChat(token, "Name a blue flower")
    server.post("/api/v1/admin/users", Json.obj("username" -> s("eve"), "password" -> s("eve-pass-12"), "roles" -> Json.arr(s("user"))), token)
    val other = server.login("eve", "eve-pass-12")
    // Another user reaching this activity gets 403 rather than 404.
    assertEquals(server.get(s"/api/v1/feedback/request-id/$activityId", other).status, 403)
    // Without any token the feedback route answers 401.
    assertEquals(server.post("/api/v1/feedback", Json.obj("type" -> s("general"), "message" -> s("x"))).status, 401)
  }

  test("a user whose custom role disables learning is refused the pipeline; a plain user is not") {
    val admin = server.setupAndLogin()
    // The role switches off the feature named learning.
    val role = server.post("/api/v1/admin/roles", Json.obj("name" -> s("no-learning"), "disabledFeatures" -> Json.arr(s("learning"))), admin)
    assertEquals(role.status, 201, role.body)
    val roleId = role.json.hcursor.get[String]("id").toOption.get
    // Creates a plain user and returns its publicKey, which the admin user routes take as the user
    // id, together with a login token.
    def user(name: String): (String, String) =
      val r = server.post("/api/v1/admin/users", Json.obj("username" -> s(name), "password" -> s(s"$name-pass-1"), "roles" -> Json.arr(s("user"))), admin)
      assertEquals(r.status, 201, r.body)
      (r.json.hcursor.get[String]("publicKey").toOption.get, server.login(name, s"$name-pass-1"))
    val (gatedKey, gated) = user("gated")
    val (_, plain) = user("plain")
    // Only the gated user gets the role. Its token was issued before the assignment, so the 403
    // below shows the role is checked after login.
    assertEquals(server.put(s"/api/v1/admin/users/$gatedKey", Json.obj("customRoleId" -> s(roleId)), admin).status, 200)
    assertEquals(server.post("/api/v1/knowledge/pipeline/audit", token = gated).status, 403)
    assertEquals(server.post("/api/v1/knowledge/pipeline/audit", token = plain).status, 200)
  }

