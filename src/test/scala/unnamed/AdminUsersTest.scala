/*
 * Drives the admin user endpoints with tokens of different roles and checks both successful calls
 * and refusals. Users are created through newUser, which returns the publicKey that the API uses
 * as the user id in /api/v1/admin/users/{key} paths. After each change the test confirms the
 * effect through a second endpoint, such as whoami, login or a fresh GET, rather than relying on
 * the status code alone.
 */
package unnamed

import io.circe.Json

/** The admin user endpoints: list, create, update, status and password reset, and who may use them. */
class AdminUsersTest extends ServerSuite:

  /**
   * Creates a user with the given admin token, asserts 201 and returns the new user's publicKey;
   * the displayName is always the name followed by " display".
   */
  private def newUser(admin: String, name: String, password: String = "user-pass-1", roles: List[String] = List("user")): String =
    val r = server.post("/api/v1/admin/users", Json.obj(
      "username" -> Json.fromString(name), "displayName" -> Json.fromString(s"$name display"),
      "password" -> Json.fromString(password), "roles" -> Json.arr(roles.map(Json.fromString)*)), admin)
    assertEquals(r.status, 201, r.body)
    r.json.hcursor.get[String]("publicKey").toOption.get

  test("an admin creates, lists, updates, suspends and resets a user") {
    val admin = server.setupAndLogin()
    val key = newUser(admin, "alice")

    val list = server.get("/api/v1/admin/users", admin)
    assertEquals(list.status, 200, list.body)
    // Collects usernames from the users array and skips any entry without a username string; both
    // the new user and the setup admin must appear.
    val names = list.json.hcursor.downField("users").as[List[Json]].toOption.get.flatMap(_.hcursor.get[String]("username").toOption)
    assert(names.contains("alice") && names.contains(TestServer.AdminUser), names.toString)

    val updated = server.put(s"/api/v1/admin/users/$key", Json.obj("displayName" -> Json.fromString("Alice A."), "priority" -> Json.fromInt(3)), admin)
    assertEquals(updated.status, 200, updated.body)
    val got = server.get(s"/api/v1/admin/users/$key", admin).json.hcursor
    assertEquals(got.get[String]("displayName"), Right("Alice A."))
    assertEquals(got.get[Int]("priority"), Right(3))

    // alice logs in before she is suspended, so the test can check that suspension also ends an
    // existing session, not only new logins.
    val aliceToken = server.login("alice", "user-pass-1")
    assertEquals(server.put(s"/api/v1/admin/users/$key/status", Json.obj("status" -> Json.fromString("suspended")), admin).status, 200)
    assertEquals(server.get("/api/v1/auth/whoami", aliceToken).status, 401, "a suspended user's session still works")
    assertEquals(server.post("/api/v1/auth/login", Json.obj("username" -> Json.fromString("alice"), "password" -> Json.fromString("user-pass-1"))).status, 401)
    assertEquals(server.put(s"/api/v1/admin/users/$key/status", Json.obj("status" -> Json.fromString("active")), admin).status, 200)

    assertEquals(server.put(s"/api/v1/admin/users/$key/password", Json.obj("password" -> Json.fromString("reset-pass-2")), admin).status, 200)
    // No status is asserted here; this login with the reset password is the check that the reset
    // took effect.
    server.login("alice", "reset-pass-2")
  }

  test("a plain user is refused on admin endpoints; an admin cannot grant Owner, suspend itself or reset an owner; the last owner stays") {
    val owner = server.setupAndLogin()
    newUser(owner, "bob", "bob-pass-1")
    val bob = server.login("bob", "bob-pass-1")
    val refused = server.get("/api/v1/admin/users", bob)
    // Either 401 or 403 is accepted for a non-admin, and the next line requires the create
    // endpoint to refuse with the same code.
    assert(refused.status == 401 || refused.status == 403, refused.toString)
    assertEquals(server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("x"), "password" -> Json.fromString("xxxxxxxx"), "roles" -> Json.arr()), bob).status, refused.status)

    newUser(owner, "carol", "carol-pass-1", List("admin"))
    val carol = server.login("carol", "carol-pass-1")
    // carol holds only the admin role, so she may create users but not grant owner; the server
    // answers 400.
    val grant = server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("dave"), "password" -> Json.fromString("dave-pass-1"),
      "roles" -> Json.arr(Json.fromString("owner"))), carol)
    assertEquals(grant.status, 400, grant.body)
    val carolKey = server.get("/api/v1/auth/whoami", carol).json.hcursor.get[String]("publicKey").toOption.get
    // An admin suspending their own account is refused with 400.
    assertEquals(server.put(s"/api/v1/admin/users/$carolKey/status", Json.obj("status" -> Json.fromString("suspended")), carol).status, 400)
    assertEquals(server.put("/api/v1/admin/users/no-such-user/password", Json.obj("password" -> Json.fromString("whatever-1")), owner).status, 404)
    val ownerKey = server.get("/api/v1/auth/whoami", owner).json.hcursor.get[String]("publicKey").toOption.get
    // An admin resetting an owner's password is refused with 400, so the admin cannot take over
    // the owner's login.
    assertEquals(server.put(s"/api/v1/admin/users/$ownerKey/password", Json.obj("password" -> Json.fromString("taken-over-1")), carol).status, 400)
    // Removing owner from the roles of the only owner is refused with 400, so at least one owner
    // remains.
    assertEquals(server.put(s"/api/v1/admin/users/$ownerKey", Json.obj("roles" -> Json.arr(Json.fromString("admin"))), owner).status, 400,
      "the last owner gave up the Owner role")
    // Logging in again with the original credentials shows that none of the refused requests
    // changed the owner's password.
    server.login(TestServer.AdminUser, TestServer.AdminPassword)
  }

  test("creating a user with a taken username or a short password fails") {
    val owner = server.setupAndLogin()
    newUser(owner, "erin")
    def create(name: String, pw: String) = server.post("/api/v1/admin/users",
      Json.obj("username" -> Json.fromString(name), "password" -> Json.fromString(pw), "roles" -> Json.arr(Json.fromString("user"))), owner)
    val dup = create("erin", "erin-pass-2")
    // Usernames must be unique: a second erin gets 409 Conflict.
    assertEquals(dup.status, 409, dup.body)
    val short = create("frank", "abc")
    assertEquals(short.status, 400, short.body)
    // This login attempt shows that the refused short-password request created no user.
    assertEquals(server.post("/api/v1/auth/login", Json.obj("username" -> Json.fromString("frank"), "password" -> Json.fromString("abc"))).status, 401)
  }

  test("a deleted user's session and password stop working; an admin cannot delete itself") {
    val owner = server.setupAndLogin()
    val key = newUser(owner, "gina", "gina-pass-1")
    val gina = server.login("gina", "gina-pass-1")
    assertEquals(server.delete(s"/api/v1/admin/users/$key", owner).status, 200)
    assertEquals(server.get("/api/v1/auth/whoami", gina).status, 401)
    assertEquals(server.post("/api/v1/auth/login", Json.obj("username" -> Json.fromString("gina"), "password" -> Json.fromString("gina-pass-1"))).status, 401)
    // After deletion, fetching the user by key gives 404.
    assertEquals(server.get(s"/api/v1/admin/users/$key", owner).status, 404)
    val ownerKey = server.get("/api/v1/auth/whoami", owner).json.hcursor.get[String]("publicKey").toOption.get
    // The owner deleting its own account is refused with 400.
    assertEquals(server.delete(s"/api/v1/admin/users/$ownerKey", owner).status, 400)
  }
