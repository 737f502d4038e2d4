package unnamed

import io.circe.Json

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}
import java.util.concurrent.{ConcurrentLinkedQueue, TimeUnit}
import scala.jdk.CollectionConverters.*

/** Chat to an answer from the model stand-in, the activities it leaves, and the event stream. */
class ChatActivitiesTest extends ServerSuite:

  private val terminal = Set("completed", "failed")

  private def chat(token: String, message: String, conversationId: Option[String] = None): (String, String) =
    val body = Json.obj("message" -> Json.fromString(message)).deepMerge(
      conversationId.fold(Json.obj())(id => Json.obj("conversationId" -> Json.fromString(id))))
    val r = server.post("/api/v1/chat", body, token)
    assertEquals(r.status, 201, r.body)
    val c = r.json.hcursor
    (c.get[String]("activityId").toOption.get, c.get[String]("conversationId").toOption.get)

  /** The activity once it has finished. */
  private def finished(token: String, activityId: String): Json =
    server.eventually(60000) {
      val r = server.get(s"/api/v1/activities/$activityId", token)
      Option.when(r.status == 200 && r.json.hcursor.get[String]("status").exists(terminal))(r.json)
    }

  test("a chat message is answered by the model: the activity completes with the computed answer") {
    val token = server.setupAndLogin()
    val (activityId, conversationId) = chat(token, "What is 17 * 23?")
    val activity = finished(token, activityId)
    assertEquals(activity.hcursor.get[String]("status"), Right("completed"), activity.noSpaces)
    val response = activity.hcursor.get[String]("response").getOrElse("")
    assert(response.contains("391"), s"answer not computed from the message: $response")
    assertEquals(activity.hcursor.get[String]("conversationId"), Right(conversationId))
  }

  test("activities are listed per conversation, with their log, output and files") {
    val token = server.setupAndLogin()
    val (activityId, conversationId) = chat(token, "Please remember the word pelican")
    finished(token, activityId)

    val list = server.get(s"/api/v1/conversations/$conversationId/activities", token)
    assertEquals(list.status, 200, list.body)
    val ids = list.json.hcursor.downField("activities").as[List[Json]].toOption.get.flatMap(_.hcursor.get[String]("id").toOption)
    assert(ids.contains(activityId), list.body)

    val log = server.get(s"/api/v1/logs/activities/$activityId", token)
    assertEquals(log.status, 200, log.body)
    assertEquals(log.json.hcursor.get[String]("id"), Right(activityId))
    val output = server.get(s"/api/v1/logs/activities/$activityId/output", token)
    assertEquals(output.status, 200, output.body)
    assert(output.body.contains("=== Response ===") && output.body.contains("pelican"), output.body)

    // A file the activity left in its conversation's actions directory is served by name.
    val title = server.get(s"/api/v1/conversations/$conversationId", token).json.hcursor.get[String]("title").toOption.get
    val dir = ConversationDirectories.conversationPath(Paths.get(server.services.config.dataDir), title, conversationId).resolve("actions")
    Files.createDirectories(dir)
    Files.writeString(dir.resolve("result.txt"), "pelican facts")
    val file = server.get(s"/api/v1/activities/$activityId/files/result.txt", token)
    assertEquals(file.status, 200, file.body)
    assertEquals(file.body, "pelican facts")
    assertEquals(server.get(s"/api/v1/activities/$activityId/files/missing.txt", token).status, 404)
  }

  test("stopping an activity: its owner may, it ends; others and unknown ids are refused") {
    val token = server.setupAndLogin()
    val (activityId, _) = chat(token, "Tell me a long story about the sea")
    val stop = server.post(s"/api/v1/activities/$activityId/stop", token = token)
    assertEquals(stop.status, 200, stop.body)
    assertEquals(stop.json.hcursor.get[Boolean]("stopped"), Right(true))
    finished(token, activityId)
    assertEquals(server.post("/api/v1/activities/no-such-activity/stop", token = token).status, 404)

    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("eve"), "password" -> Json.fromString("eve-pass-1"),
      "roles" -> Json.arr(Json.fromString("user"))), token)
    val eve = server.login("eve", "eve-pass-1")
    assertEquals(server.post(s"/api/v1/activities/$activityId/stop", token = eve).status, 403)
    assertEquals(server.get(s"/api/v1/logs/activities/$activityId", eve).status, 403)
  }

  test("the event stream delivers the activity events of the user's chat") {
    val token = server.setupAndLogin()
    val lines = new ConcurrentLinkedQueue[String]()
    val client = HttpClient.newHttpClient()
    val request = HttpRequest.newBuilder(URI.create(server.baseUrl + "/api/v1/events"))
      .header("Authorization", s"Bearer $token").header("Accept", "text/event-stream").build()
    val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofLines()).get(10, TimeUnit.SECONDS)
    assertEquals(response.statusCode, 200)
    val reader = new Thread(() => try response.body.forEach(l => lines.add(l)) catch case _: Exception => ())
    reader.setDaemon(true)
    reader.start()
    try
      val (activityId, _) = chat(token, "What is 2 + 2?")
      server.eventually(30000) {
        Option.when(lines.asScala.exists(l => l.startsWith("data:") && l.contains(activityId)))(())
      }
      assert(lines.asScala.exists(_.startsWith("event: activity")), lines.asScala.mkString("\n"))
    finally
      response.body.close()
  }
