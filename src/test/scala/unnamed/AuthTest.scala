/*
 * Covers the authentication life cycle: setup of the first owner, login, whoami, token refresh
 * with rotation, logout, password change and lockout after repeated failed logins. Tokens come
 * from server.login or setupAndLogin and are sent with each request. Each rule is shown by what an
 * old or new credential can still do, read back through whoami or another login.
 */
package unnamed

import io.circe.Json

/** First-user setup, login, whoami, refresh, logout and password change, with the rules they rest on. */
class AuthTest extends ServerSuite:
  import TestServer.*

  /**
   * Builds the username/password body shared by the setup and login requests.
   */
  private def creds(u: String, p: String) = Json.obj("username" -> Json.fromString(u), "password" -> Json.fromString(p))

  test("setup creates the owner once; login, whoami and refresh give working tokens") {
    val setup = server.post("/api/v1/auth/setup", creds(AdminUser, AdminPassword))
    assertEquals(setup.status, 200, setup.body)
    // Setup works only once; a second call with other credentials gets 409.
    assertEquals(server.post("/api/v1/auth/setup", creds("second", "another-pass")).status, 409)

    val token = server.login(AdminUser, AdminPassword)
    val who = server.get("/api/v1/auth/whoami", token)
    assertEquals(who.status, 200, who.body)
    assertEquals(who.json.hcursor.get[String]("username"), Right(AdminUser))
    // The setup account gets exactly one role, owner.
    assertEquals(who.json.hcursor.get[List[String]]("roles"), Right(List("owner")))

    val refreshed = server.post("/api/v1/auth/refresh", token = token)
    assertEquals(refreshed.status, 200, refreshed.body)
    val newToken = refreshed.json.hcursor.get[String]("sessionToken").toOption.get
    // Refresh rotates the token: it returns a different one, and the next two checks show the new
    // token works and the old one is revoked.
    assertNotEquals(newToken, token)
    assertEquals(server.get("/api/v1/auth/whoami", newToken).status, 200)
    assertEquals(server.get("/api/v1/auth/whoami", token).status, 401, "the rotated-out token still works")
  }

  test("logout revokes the token: whoami and refresh with it get 401") {
    val token = server.setupAndLogin()
    val out = server.post("/api/v1/auth/logout", token = token)
    assertEquals(out.status, 200, out.body)
    assertEquals(server.get("/api/v1/auth/whoami", token).status, 401)
    assertEquals(server.post("/api/v1/auth/refresh", token = token).status, 401)
    assertEquals(server.get("/api/v1/auth/whoami").status, 401, "no token must be refused")
    // A malformed token gets the same 401 as a missing or revoked one.
    assertEquals(server.get("/api/v1/auth/whoami", "not-a-token").status, 401)
  }

  test("password change needs the current password and a long enough new one; the old one stops working") {
    server.setupAndLogin()
    val user = "changer"
    val admin = server.login(AdminUser, AdminPassword)
    val created = server.post("/api/v1/admin/users",
      Json.obj("username" -> Json.fromString(user), "password" -> Json.fromString("first-pass"), "roles" -> Json.arr(Json.fromString("user"))), admin)
    assertEquals(created.status, 201, created.body)
    val token = server.login(user, "first-pass")
    def change(current: String, next: String) = server.put("/api/v1/account/password",
      Json.obj("currentPassword" -> Json.fromString(current), "newPassword" -> Json.fromString(next)), token)
    // A wrong current password is refused even with a long enough new one, so each condition is
    // checked on its own.
    assertEquals(change("wrong-pass", "second-pass").status, 400)
    assertEquals(change("first-pass", "abc").status, 400, "a password under the minimum length was accepted")
    assertEquals(change("first-pass", "second-pass").status, 200)
    // After the change the first password no longer logs in, and the next line logs in with the
    // new one.
    assertEquals(server.post("/api/v1/auth/login", creds(user, "first-pass")).status, 401)
    server.login(user, "second-pass")
  }

  test("a wrong password is refused, and repeated failures lock the account even for the right password") {
    server.setupAndLogin()
    val admin = server.login(AdminUser, AdminPassword)
    server.post("/api/v1/admin/users",
      Json.obj("username" -> Json.fromString("victim"), "password" -> Json.fromString("victim-pass"), "roles" -> Json.arr(Json.fromString("user"))), admin)
    assertEquals(server.post("/api/v1/auth/login", creds("nobody", "whatever")).status, 401)
    // A successful login clears the failures before it.
    for _ <- 1 to 2 do
      (1 to 4).foreach(_ => server.post("/api/v1/auth/login", creds("victim", "bad-guess")))
      // Four failures followed by the right password still log in. Because this runs twice, the
      // count would reach eight by the second round if the success had not reset it, and this
      // login would then fail.
      assertEquals(server.post("/api/v1/auth/login", creds("victim", "victim-pass")).status, 200)
    (1 to 5).foreach { _ =>
      // Five failures in a row, each refused with 401.
      assertEquals(server.post("/api/v1/auth/login", creds("victim", "bad-guess")).status, 401)
    }
    val locked = server.post("/api/v1/auth/login", creds("victim", "victim-pass"))
    assertEquals(locked.status, 401, locked.body)
    // Both a lock and a wrong password return 401, so the lock is recognised by the "Too many"
    // text in the body.
    assert(locked.body.contains("Too many"), locked.body)
  }
