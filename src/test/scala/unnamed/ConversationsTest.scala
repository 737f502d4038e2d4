/*
 * Tests the conversation endpoints for a signed-in user. The create helper posts a title and
 * returns the new id from a 201 reply, and the tests then read, rename, archive and list that
 * conversation. A second user, created by the admin, checks ownership: another user's reads and
 * renames give 404, the same status as an unknown id, and other users' lists leave the
 * conversation out.
 */
package unnamed

import io.circe.Json

/** Conversations: create, list, get, rename, archive, and that they stay their owner's. */
class ConversationsTest extends ServerSuite:

  private def create(token: String, title: String): String =
    val r = server.post("/api/v1/conversations", Json.obj("title" -> Json.fromString(title)), token)
    assertEquals(r.status, 201, r.body)
    // If conversationId is missing, .get throws and the test fails.
    r.json.hcursor.get[String]("conversationId").toOption.get

  test("a conversation is created, listed, read, renamed and archived") {
    val token = server.setupAndLogin()
    val id = create(token, "Travel plans")

    val list = server.get("/api/v1/conversations", token)
    assertEquals(list.status, 200, list.body)
    val listed = list.json.hcursor.downField("conversations").as[List[Json]].toOption.get
    assert(listed.exists(_.hcursor.get[String]("id") == Right(id)), list.body)

    val got = server.get(s"/api/v1/conversations/$id", token)
    assertEquals(got.status, 200, got.body)
    assertEquals(got.json.hcursor.get[String]("title"), Right("Travel plans"))

    // PATCH has no helper of its own, so it goes through request with an optional body and token.
    val renamed = server.request("PATCH", s"/api/v1/conversations/$id", Some(Json.obj("title" -> Json.fromString("Trip to Kraków"))), Some(token))
    assertEquals(renamed.status, 200, renamed.body)
    assertEquals(server.get(s"/api/v1/conversations/$id", token).json.hcursor.get[String]("title"), Right("Trip to Kraków"))

    // The archive call sends no body, only the token.
    assertEquals(server.post(s"/api/v1/conversations/$id/archive", token = token).status, 200)
    // Archiving keeps the conversation readable; only its status changes, to archived.
    assertEquals(server.get(s"/api/v1/conversations/$id", token).json.hcursor.get[String]("status"), Right("archived"))
  }

  test("another user can neither read nor rename a conversation, and an unknown id is 404") {
    val owner = server.setupAndLogin()
    val id = create(owner, "Private notes")
    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("mallory"), "password" -> Json.fromString("mallory-pass"),
      "roles" -> Json.arr(Json.fromString("user"))), owner)
    val other = server.login("mallory", "mallory-pass")
    // 404 rather than 403, matching the status of the unknown id checked at the end.
    assertEquals(server.get(s"/api/v1/conversations/$id", other).status, 404)
    assertEquals(server.request("PATCH", s"/api/v1/conversations/$id", Some(Json.obj("title" -> Json.fromString("mine"))), Some(other)).status, 404)
    val theirs = server.get("/api/v1/conversations", other).json.hcursor.downField("conversations").as[List[Json]].toOption.get
    assert(!theirs.exists(_.hcursor.get[String]("id") == Right(id)), theirs.toString)
    // The refused rename left the owner's title unchanged.
    assertEquals(server.get(s"/api/v1/conversations/$id", owner).json.hcursor.get[String]("title"), Right("Private notes"))
    assertEquals(server.get("/api/v1/conversations/no-such-conversation", owner).status, 404)
  }
