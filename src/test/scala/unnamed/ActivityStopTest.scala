/*
 * Starts a chat whose answer comes slowly, then checks three things. Only the owner can stop it or
 * read its log, and an unknown id gives 404. A stopped activity ends failed without the full
 * answer.
 */
package unnamed

import io.circe.Json

/** Stopping a running activity, with a stand-in that answers slowly enough to be stopped. */
class ActivityStopTest extends ServerSuite:
  /**
   * Raises the suite's delay between answer chunks, so the reply to the long prompt is still
   * running when the stop request arrives.
   */
  override protected def chunkDelayMs: Long = 400

  test("the owner stops a running activity: it ends failed without an answer; others and unknown ids are refused") {
    val token = server.setupAndLogin()
    val sent = server.post("/api/v1/chat", Json.obj("message" -> Json.fromString("Tell me a long story about the sea and its ships")), token)
    assertEquals(sent.status, 201, sent.body)
    val activityId = sent.json.hcursor.get[String]("activityId").toOption.get

    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("eve"), "password" -> Json.fromString("eve-pass-1"),
      "roles" -> Json.arr(Json.fromString("user"))), token)
    val eve = server.login("eve", "eve-pass-1")
    assertEquals(server.post(s"/api/v1/activities/$activityId/stop", token = eve).status, 403)
    assertEquals(server.get(s"/api/v1/logs/activities/$activityId", eve).status, 403)
    assertEquals(server.post("/api/v1/activities/no-such-activity/stop", token = token).status, 404)

    val stop = server.post(s"/api/v1/activities/$activityId/stop", token = token)
    assertEquals(stop.status, 200, stop.body)
    assertEquals(stop.json.hcursor.get[Boolean]("stopped"), Right(true))
    // Polls the activity with a 30000 limit until its status is completed or failed, and returns
    // that last JSON.
    val ended = server.eventually(30000) {
      val r = server.get(s"/api/v1/activities/$activityId", token).json
      Option.when(r.hcursor.get[String]("status").exists(Set("completed", "failed")))(r)
    }
    assertEquals(ended.hcursor.get[String]("status"), Right("failed"), ended.noSpaces)
    // The prompt asks about ships, so a response that contains the word would mean the answer ran
    // to the end despite the stop.
    assert(!ended.hcursor.get[String]("response").exists(_.contains("ships")), ended.noSpaces)
  }
