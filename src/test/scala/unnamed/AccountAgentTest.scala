/*
 * Checks three per-user account features through the server's HTTP API: a key-value settings map,
 * a free-text instructions field, and the agent's name and avatar. Each test logs in with
 * setupAndLogin first and sends the returned token on every request that must be authenticated.
 * The avatar is uploaded as a Base64 data URL inside JSON but fetched raw with java.net.http, so
 * its bytes can be compared exactly.
 */
package unnamed

import io.circe.Json

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.Base64

/** Account settings and instructions, and the agent's name and avatar. */
class AccountAgentTest extends ServerSuite:

  test("account settings are written, read back and deleted per key, and stay their user's") {
    val token = server.setupAndLogin()
    val put = server.put("/api/v1/account/settings", Json.obj("theme" -> Json.fromString("dark"), "lang" -> Json.fromString("pl")), token)
    assertEquals(put.status, 200, put.body)
    val read = server.get("/api/v1/account/settings", token).json.hcursor
    assertEquals(read.get[String]("theme"), Right("dark"))
    assertEquals(read.get[String]("lang"), Right("pl"))
    // Deleting one key leaves the others in place: afterwards theme is absent while lang is still
    // pl.
    assertEquals(server.delete("/api/v1/account/settings/theme", token).status, 200)
    val after = server.get("/api/v1/account/settings", token).json.hcursor
    assert(after.get[String]("theme").isLeft, after.value.noSpaces)
    assertEquals(after.get[String]("lang"), Right("pl"))
    // The same endpoint without a token gets 401, so settings are not served to anonymous callers.
    assertEquals(server.get("/api/v1/account/settings").status, 401)
    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("henry"), "password" -> Json.fromString("henry-pass-1"),
      "roles" -> Json.arr(Json.fromString("user"))), token)
    // henry is created by the owner and logs in with his own token; the owner set lang, so finding
    // no lang here shows settings are kept per user.
    val other = server.get("/api/v1/account/settings", server.login("henry", "henry-pass-1")).json.hcursor
    assert(other.get[String]("lang").isLeft, "another user's settings were shown")
  }

  test("account instructions are stored and read back") {
    val token = server.setupAndLogin()
    // Before anything is stored, the field decodes to None, so it may be absent or null but must
    // not hold a string.
    assertEquals(server.get("/api/v1/account/instructions", token).json.hcursor.get[Option[String]]("instructions"), Right(None))
    val set = server.put("/api/v1/account/instructions", Json.obj("instructions" -> Json.fromString("Answer in haiku.")), token)
    assertEquals(set.status, 200, set.body)
    assertEquals(server.get("/api/v1/account/instructions", token).json.hcursor.get[String]("instructions"), Right("Answer in haiku."))
  }

  test("the agent name and avatar set through the agent profile are served back") {
    val token = server.setupAndLogin()
    assertEquals(server.get("/api/v1/agent/avatar", token).status, 404)
    // A small byte array is sent and later compared byte for byte, so any change to the bytes on
    // the server would fail the test.
    val png = Array[Byte](0x89.toByte, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3)
    val dataUrl = "data:image/png;base64," + Base64.getEncoder.encodeToString(png)
    val put = server.put("/api/v1/agent/profile", Json.obj("name" -> Json.fromString("Marvin"), "avatar" -> Json.fromString(dataUrl)), token)
    assertEquals(put.status, 200, put.body)

    assertEquals(server.get("/api/v1/agent/name", token).json.hcursor.get[String]("name"), Right("Marvin"))
    assertEquals(server.get("/api/v1/agent/profile", token).json.hcursor.get[String]("name"), Right("Marvin"))

    // Raw bytes are needed, so this skips the suite's JSON helpers and sends its own GET with the
    // bearer token; each call makes a fresh request.
    def avatar() = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI.create(server.baseUrl + "/api/v1/agent/avatar")).header("Authorization", s"Bearer $token").build(),
      HttpResponse.BodyHandlers.ofByteArray())
    assertEquals(avatar().statusCode, 200)
    // startsWith lets the server add parameters after image/png in the Content-Type.
    assert(avatar().headers.firstValue("Content-Type").orElse("").startsWith("image/png"), avatar().headers.toString)
    assertEquals(avatar().body.toList, png.toList)
    // An avatar that is not Base64 is refused, and the one before it still serves.
    assertEquals(server.put("/api/v1/agent/profile", Json.obj("avatar" -> Json.fromString("!!!not-base64!!!")), token).status, 400)
    // Reading the avatar again after the refused update shows that a failed upload leaves the
    // stored avatar unchanged.
    assertEquals(avatar().body.toList, png.toList)
  }
