/*
 * Drives the chat endpoint end to end against a running server. Each test sends a message, takes
 * the activity id from the 201 reply and polls that activity until its status is completed or
 * failed. It then checks the answer, the activity listing, the logs, the files or the events. The
 * chat and finished helpers carry that flow. openEvents opens the server-sent event stream on a
 * background reader, so events can be collected while other requests run. Some tests create a
 * second user through the admin endpoint and check that its session sees nothing of the first
 * user's conversations, activities or events.
 */
package unnamed

import io.circe.Json

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.{ConcurrentLinkedQueue, TimeUnit}
import scala.jdk.CollectionConverters.*

/** Chat to an answer from the model stand-in, the activities it leaves, and the event stream. */
class ChatActivitiesTest extends ServerSuite:

  /**
   * Statuses after which an activity no longer changes. finished stops polling on either one, so a
   * failed run also ends the wait, and the caller's own status assertion then reports it.
   */
  private val terminal = Set("completed", "failed")

  /**
   * Posts a chat message, optionally into an existing conversation, and returns (activityId,
   * conversationId) from the reply. The test fails unless the status is 201.
   */
  private def chat(token: String, message: String, conversationId: Option[String] = None): (String, String) =
    // With None the merge adds an empty object, so the body holds only the message field. With
    // Some(id) the body becomes message plus conversationId.
    val body = Json.obj("message" -> Json.fromString(message)).deepMerge(
      conversationId.fold(Json.obj())(id => Json.obj("conversationId" -> Json.fromString(id))))
    val r = server.post("/api/v1/chat", body, token)
    assertEquals(r.status, 201, r.body)
    // If the reply lacks either field, .toOption.get throws, which fails the test instead of
    // returning an empty id.
    val c = r.json.hcursor
    (c.get[String]("activityId").toOption.get, c.get[String]("conversationId").toOption.get)

  /** The activity once it has finished. */
  private def finished(token: String, activityId: String): Json =
    // Waits up to 60000 ms. The block gives None until the GET returns 200 with a terminal status,
    // and then gives the whole activity JSON.
    server.eventually(60000) {
      val r = server.get(s"/api/v1/activities/$activityId", token)
      // exists(terminal) uses the Set as a predicate, so a missing or non-string status counts as
      // not finished.
      Option.when(r.status == 200 && r.json.hcursor.get[String]("status").exists(terminal))(r.json)
    }

  test("a chat message and its follow-ups are answered by the model: each activity completes with its computed answer") {
    val token = server.setupAndLogin()
    val (activityId, conversationId) = chat(token, "What is 17 * 23?")
    val activity = finished(token, activityId)
    assertEquals(activity.hcursor.get[String]("status"), Right("completed"), activity.noSpaces)
    val response = activity.hcursor.get[String]("response").getOrElse("")
    // 17 * 23 = 391, so these digits show that the answer was computed from this message.
    assert(response.contains("391"), s"answer not computed from the message: $response")
    assertEquals(activity.hcursor.get[String]("conversationId"), Right(conversationId))
    // Follow-ups in the same conversation are answered from their own message, not the first one.
    for (question, value) <- List("What is 7 * 6 - 2?" -> "= 40", "What is 9 + 10?" -> "= 19") do
      // Each follow-up goes into the first conversation and waits for its own activity. 7 * 6 - 2
      // gives 40 and 9 + 10 gives 19, and neither appears in the first answer.
      val followUp = finished(token, chat(token, question, Some(conversationId))._1)
      assert(followUp.hcursor.get[String]("response").exists(_.contains(value)), followUp.noSpaces)
  }

  test("a chat's actions run the built-in instruments and the answer reports their output") {
    val token = server.setupAndLogin()
    // Each /action line names an instrument and its JSON arguments. The write stores the text and
    // the later read returns it, so the answer must echo the written content.
    val (activityId, _) = chat(token, "Keep a note\n" +
      """/action file_assist {"command":"write","path":"note.txt","content":"heron facts"}""" + "\n" +
      """/action file_assist {"command":"read","path":"note.txt"}""")
    val response = finished(token, activityId).hcursor.get[String]("response").getOrElse("")
    assert(response.contains("file_assist succeeded: heron facts"), response)
    // A command that reads its input gets none and ends at once.
    val (commandId, _) = chat(token, "Run it\n" + """/action run_command {"command":"cat"}""")
    assert(finished(token, commandId).hcursor.get[String]("response").exists(_.contains("run_command succeeded")))
    // A simple pattern finds files at any depth below the searched folder.
    val (searchId, _) = chat(token, "Find the notes\n" +
      """/action file_assist {"command":"write","path":"deep/down/buried.txt","content":"x","createDirs":true}""" + "\n" +
      """/action file_assist {"command":"search","path":".","pattern":"*.txt"}""")
    val found = finished(token, searchId).hcursor.get[String]("response").getOrElse("")
    // Only the text after the first Matches: marker is searched, so the path echoed in the write
    // action's own report cannot satisfy the check.
    assert(found.split("Matches:").drop(1).exists(_.contains("deep/down/buried.txt")), found)
  }

  test("a chat's text_assist extract answers with the schema's fields taken from the text") {
    val token = server.setupAndLogin()
    val (activityId, _) = chat(token, "Read the order\n" +
      """/action text_assist {"command":"extract","text":"Order 1142 for Ann Lee: 3 lamps, total 96 EUR.",""" +
      """"schema":{"type":"object","properties":{"orderId":{"type":"string"},"total":{"type":"number"}}}}""")
    val response = finished(token, activityId).hcursor.get[String]("response").getOrElse("")
    // Both the order id and the total must appear. The customer name is not in the schema and is
    // not checked.
    assert(response.contains("1142") && response.contains("96"), response)
  }

  test("activities are listed per conversation, with their log, output and files; the server log tail") {
    val token = server.setupAndLogin()
    // The attachment's bytes travel base64-encoded from UTF-8. The end of this test checks that
    // they are served back decoded.
    val attachment = Json.obj("id" -> Json.fromString("att1"), "fileName" -> Json.fromString("notes.txt"),
      "mediaType" -> Json.fromString("text/plain"),
      "base64Data" -> Json.fromString(Base64.getEncoder.encodeToString("pelican facts".getBytes(StandardCharsets.UTF_8))))
    // Posted directly rather than through chat, because that helper sends no attachments.
    val sent = server.post("/api/v1/chat", Json.obj("message" -> Json.fromString("Please remember the word pelican"),
      "attachments" -> Json.arr(attachment)), token)
    assertEquals(sent.status, 201, sent.body)
    val activityId = sent.json.hcursor.get[String]("activityId").toOption.get
    val conversationId = sent.json.hcursor.get[String]("conversationId").toOption.get
    // The result is ignored. Waiting for a terminal status is what lets the list, log and output
    // below describe a finished activity.
    finished(token, activityId)

    val list = server.get(s"/api/v1/conversations/$conversationId/activities", token)
    assertEquals(list.status, 200, list.body)
    // Entries without an id are dropped by flatMap instead of failing the test.
    val ids = list.json.hcursor.downField("activities").as[List[Json]].toOption.get.flatMap(_.hcursor.get[String]("id").toOption)
    assert(ids.contains(activityId), list.body)

    val log = server.get(s"/api/v1/logs/activities/$activityId", token)
    assertEquals(log.status, 200, log.body)
    assertEquals(log.json.hcursor.get[String]("id"), Right(activityId))
    val output = server.get(s"/api/v1/logs/activities/$activityId/output", token)
    assertEquals(output.status, 200, output.body)
    // The output must hold the response section header and the word taken from the message.
    assert(output.body.contains("=== Response ===") && output.body.contains("pelican"), output.body)
    // The server log tail: at most the lines asked for, at or above the level; an unknown level is refused.
    val logs = server.get("/api/v1/logs?lines=3&level=INFO", token)
    assertEquals(logs.status, 200, logs.body)
    val entries = logs.json.hcursor.downField("logs").as[List[Json]].toOption.get
    // lines=3 caps the tail, so between one and three entries must come back.
    assert(entries.nonEmpty && entries.size <= 3, logs.body)
    // The levels at or above INFO that are accepted here are INFO, WARN and ERROR.
    assert(entries.forall(_.hcursor.get[String]("level").exists(Set("INFO", "WARN", "ERROR"))), logs.body)
    assertEquals(server.get("/api/v1/logs?level=LOUD", token).status, 400)

    // The attachment sent with the chat is kept with the conversation and served as a file.
    val file = server.get(s"/api/v1/activities/$activityId/files/attachments/att1.txt", token)
    assertEquals(file.status, 200, file.body)
    assertEquals(file.body, "pelican facts")
    // An unknown path under the same activity gives 404, not an empty 200.
    assertEquals(server.get(s"/api/v1/activities/$activityId/files/missing.txt", token).status, 404)
  }

  /** Opens the event stream for `token`; its lines are collected into the returned queue. */
  private def openEvents(token: String): (ConcurrentLinkedQueue[String], HttpResponse[java.util.stream.Stream[String]]) =
    // A concurrent queue, because the reader thread adds lines while the test thread reads them.
    val lines = new ConcurrentLinkedQueue[String]()
    val request = HttpRequest.newBuilder(URI.create(server.baseUrl + "/api/v1/events"))
      .header("Authorization", s"Bearer $token").header("Accept", "text/event-stream").build()
    // Waits at most 10 seconds for the response headers. The body stays open and is consumed line
    // by line afterwards.
    val response = HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofLines()).get(10, TimeUnit.SECONDS)
    assertEquals(response.statusCode, 200)
    // forEach blocks until the stream ends. Closing the body ends it, and any exception that
    // raises is swallowed, so the thread simply stops.
    val reader = new Thread(() => try response.body.forEach(l => lines.add(l)) catch case _: Exception => ())
    // As a daemon, the reader cannot keep the JVM alive if its stream is never closed.
    reader.setDaemon(true)
    reader.start()
    (lines, response)

  test("the event stream delivers a user's activity events to that user only") {
    val token = server.setupAndLogin()
    // The admin creates a second plain user whose stream must receive none of these events.
    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("oscar"), "password" -> Json.fromString("oscar-pass-1"),
      "roles" -> Json.arr(Json.fromString("user"))), token)
    val other = server.login("oscar", "oscar-pass-1")
    val (mine, myStream) = openEvents(token)
    val (theirs, theirStream) = openEvents(other)
    try
      val (activityId, _) = chat(token, "What is 2 + 2?")
      finished(token, activityId)
      // Waits up to 30 seconds for a data line naming the activity, since events may still arrive
      // after the activity has finished.
      server.eventually(30000) {
        Option.when(mine.asScala.exists(l => l.startsWith("data:") && l.contains(activityId)))(())
      }
      // Spaces are removed, so both "event: activity" and "event:activity" match.
      assert(mine.asScala.exists(_.replace(" ", "") == "event:activity"), mine.asScala.mkString("\n"))
      // Checked only after the first stream has its events, so the other stream had at least as
      // long to receive them.
      assert(!theirs.asScala.exists(_.contains(activityId)), s"another user's stream got the events: ${theirs.asScala.mkString("\n")}")
    finally
      // Closing both bodies ends the reader threads, whether or not the assertions passed.
      myStream.body.close()
      theirStream.body.close()
  }

  test("chat needs a session and cannot write into another user's conversation") {
    val token = server.setupAndLogin()
    // No token is sent, so the request is refused with 401.
    assertEquals(server.post("/api/v1/chat", Json.obj("message" -> Json.fromString("hello"))).status, 401)
    val (thoughtId, conversationId) = chat(token, "A private thought about kestrels")
    finished(token, thoughtId)
    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("trudy"), "password" -> Json.fromString("trudy-pass-1"),
      "roles" -> Json.arr(Json.fromString("user"))), token)
    val other = server.login("trudy", "trudy-pass-1")
    val intrusion = server.post("/api/v1/chat",
      Json.obj("message" -> Json.fromString("sneaky"), "conversationId" -> Json.fromString(conversationId)), other)
    // Posting into a conversation the caller does not own gives 400, and the owner's list below
    // still holds only the first activity.
    assertEquals(intrusion.status, 400, intrusion.body)
    val activities = server.get(s"/api/v1/conversations/$conversationId/activities", token).json
      .hcursor.downField("activities").as[List[Json]].toOption.get
    assertEquals(activities.size, 1, activities.toString)
    // Nor does another user's search of past activities find it.
    val (searchId, _) = chat(other, "Search\n" + """/action activities {"action":"search","query":"kestrels"}""")
    val found = finished(other, searchId).hcursor.get[String]("response").getOrElse("")
    // The search itself must succeed, yet its result must not contain the bracketed start of the
    // first user's message.
    assert(found.contains("activities succeeded") && !found.contains("[A private thought"), found)
  }
