/*
 * Checks the access rules for secrets, personas and custom roles through the HTTP API. newUser has
 * the admin create a plain user and returns its publicKey, which the admin user routes take as the
 * id, with its login token. refused, str and secretKeys are small checks and readers shared by the
 * tests. Secrets belong to one user and are listed without their values. Personas and roles change
 * only by an admin. A role assigned to a user narrows the instruments and personas that user then
 * sees.
 */
package unnamed

import io.circe.Json

/** Secrets, personas and custom roles, and who may see or change them. */
class SecretsPersonasRolesTest extends ServerSuite:

  /**
   * Every user made here gets the same password; only the username differs.
   */
  private def newUser(admin: String, name: String): (String, String) =
    val r = server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString(name),
      "password" -> Json.fromString("user-pass-1"), "roles" -> Json.arr(Json.fromString("user"))), admin)
    assertEquals(r.status, 201, r.body)
    (r.json.hcursor.get[String]("publicKey").toOption.get, server.login(name, "user-pass-1"))

  /** A non-admin is turned away: authenticateAdmin rejects with 401 "Insufficient permissions". */
  private def refused(r: TestServer.Res): Unit = assert(r.status == 401 || r.status == 403, r.toString)

  /**
   * Reads a string field; a missing or non-string field throws from get and fails the test.
   */
  private def str(j: Json, field: String): String = j.hcursor.get[String](field).toOption.get

  /**
   * The secrets list is a bare JSON array of objects, and asArray.get throws if the body is
   * anything else.
   */
  private def secretKeys(token: String): List[String] =
    val r = server.get("/api/v1/secrets", token)
    assertEquals(r.status, 200, r.body)
    r.json.asArray.get.toList.map(str(_, "key"))

  test("secrets are set, listed without their values, refused twice, and removed") {
    val admin = server.setupAndLogin()
    val set = server.post("/api/v1/secrets", Json.obj("key" -> Json.fromString("weather_api"),
      "value" -> Json.fromString("s3cr3t-value"), "description" -> Json.fromString("Weather key")), admin)
    assertEquals(set.status, 201, set.body)
    // The creation answer must not echo the value.
    assert(!set.body.contains("s3cr3t-value"), set.body)
    val list = server.get("/api/v1/secrets", admin)
    assert(list.body.contains("weather_api") && list.body.contains("Weather key") && !list.body.contains("s3cr3t-value"), list.body)
    val again = server.post("/api/v1/secrets", Json.obj("key" -> Json.fromString("weather_api"), "value" -> Json.fromString("x")), admin)
    // A second secret with the same key is a 409 conflict, not an overwrite.
    assertEquals(again.status, 409, again.body)
    assertEquals(server.delete("/api/v1/secrets/weather_api", admin).status, 204)
    assert(!secretKeys(admin).contains("weather_api"))
    // Deleting again finds nothing, so the answer is 404.
    assertEquals(server.delete("/api/v1/secrets/weather_api", admin).status, 404)
  }

  test("a user's secrets are not listed for, nor removable by, another user") {
    val admin = server.setupAndLogin()
    val (_, bob) = newUser(admin, "bob-secrets")
    assertEquals(server.post("/api/v1/secrets", Json.obj("key" -> Json.fromString("bob_token"), "value" -> Json.fromString("b")), bob).status, 201)
    assert(secretKeys(bob).contains("bob_token"))
    assert(!secretKeys(admin).contains("bob_token"))
    // An admin deleting another user's key gets 404, as if it did not exist, and the secret
    // survives.
    assertEquals(server.delete("/api/v1/secrets/bob_token", admin).status, 404)
    assert(secretKeys(bob).contains("bob_token"))
    assertEquals(server.get("/api/v1/secrets").status, 401)
  }

  test("personas are created, listed, updated and deleted by an admin") {
    val admin = server.setupAndLogin()
    val created = server.post("/api/v1/personas", Json.obj("name" -> Json.fromString("Pirate"),
      "systemPromptPreamble" -> Json.fromString("Speak like a pirate."), "allowedRiskLevel" -> Json.fromString("ReadOnly")), admin)
    assertEquals(created.status, 201, created.body)
    val id = str(created.json, "id")
    assert(server.get("/api/v1/personas", admin).body.contains(id))
    // A partial update with only name keeps the preamble, as the read-back shows.
    val upd = server.put(s"/api/v1/personas/$id", Json.obj("name" -> Json.fromString("Captain")), admin)
    assertEquals(upd.status, 200, upd.body)
    val got = server.get(s"/api/v1/personas/$id", admin).json
    assertEquals(str(got, "name"), "Captain")
    assertEquals(str(got, "systemPromptPreamble"), "Speak like a pirate.")
    assertEquals(server.delete(s"/api/v1/personas/$id", admin).status, 204)
    assertEquals(server.get(s"/api/v1/personas/$id", admin).status, 404)
    // Updating an unknown id is a 404.
    assertEquals(server.put("/api/v1/personas/no-such", Json.obj("name" -> Json.fromString("x")), admin).status, 404)
  }

  test("a non-admin can read personas but not create, change or delete them") {
    val admin = server.setupAndLogin()
    val id = str(server.post("/api/v1/personas", Json.obj("name" -> Json.fromString("Scribe"),
      "systemPromptPreamble" -> Json.fromString("Write neatly.")), admin).json, "id")
    val (_, carol) = newUser(admin, "carol-personas")
    // The non-admin may read the persona, but each change below is refused, and the name stays
    // Scribe.
    assertEquals(server.get(s"/api/v1/personas/$id", carol).status, 200)
    refused(server.post("/api/v1/personas", Json.obj("name" -> Json.fromString("Mine"),
      "systemPromptPreamble" -> Json.fromString("x")), carol))
    refused(server.put(s"/api/v1/personas/$id", Json.obj("name" -> Json.fromString("Hacked")), carol))
    refused(server.delete(s"/api/v1/personas/$id", carol))
    assertEquals(str(server.get(s"/api/v1/personas/$id", admin).json, "name"), "Scribe")
  }

  test("a custom role is created, listed and assigned; it narrows the user's instruments and personas") {
    val admin = server.setupAndLogin()
    val allowed = str(server.post("/api/v1/personas", Json.obj("name" -> Json.fromString("Allowed"),
      "systemPromptPreamble" -> Json.fromString("a")), admin).json, "id")
    val other = str(server.post("/api/v1/personas", Json.obj("name" -> Json.fromString("Other"),
      "systemPromptPreamble" -> Json.fromString("o")), admin).json, "id")
    val instruments = server.get("/api/v1/instruments", admin).json.hcursor.downField("items").as[List[Json]].toOption.get
    // The first instrument the admin sees becomes the denied one, so the test needs no fixed
    // instrument name.
    val denied = str(instruments.head, "name")

    // In denylist mode the listed instrument is taken away, and allowedPersonas names the only
    // persona left visible.
    val role = server.post("/api/v1/admin/roles", Json.obj("name" -> Json.fromString("restricted"),
      "accessMode" -> Json.fromString("denylist"), "deniedInstruments" -> Json.arr(Json.fromString(denied)),
      "allowedPersonas" -> Json.arr(Json.fromString(allowed))), admin)
    assertEquals(role.status, 201, role.body)
    val roleId = str(role.json, "id")
    val list = server.get("/api/v1/admin/roles", admin)
    assertEquals(list.status, 200, list.body)
    assert(list.body.contains(roleId), list.body)
    assertEquals(server.get(s"/api/v1/admin/roles/$roleId", admin).status, 200)

    val (dave, daveToken) = newUser(admin, "dave-roles")
    val before = server.get("/api/v1/instruments", daveToken).body
    // The user sees the instrument before the role, so its absence later comes from the role.
    assert(before.contains(s"\"$denied\""), before)
    val assign = server.put(s"/api/v1/admin/users/$dave", Json.obj("customRoleId" -> Json.fromString(roleId)), admin)
    assertEquals(assign.status, 200, assign.body)

    val after = server.get("/api/v1/instruments", daveToken).body
    assert(!after.contains(s"\"$denied\""), after)
    // A denied instrument is hidden as 404, while a persona outside the allowed list gives 403 on
    // a direct read.
    assertEquals(server.get(s"/api/v1/instruments/$denied", daveToken).status, 404)
    val personas = server.get("/api/v1/personas", daveToken).body
    assert(personas.contains(allowed) && !personas.contains(other), personas)
    assertEquals(server.get(s"/api/v1/personas/$other", daveToken).status, 403)
  }

  test("a non-admin can't create or list roles; duplicate names, unknown ids and unknown risk levels are refused") {
    val admin = server.setupAndLogin()
    val (_, erin) = newUser(admin, "erin-roles")
    refused(server.post("/api/v1/admin/roles", Json.obj("name" -> Json.fromString("mine")), erin))
    refused(server.get("/api/v1/admin/roles", erin))
    assertEquals(server.post("/api/v1/admin/roles", Json.obj("name" -> Json.fromString("twice")), admin).status, 201)
    // A second role with a name already taken is a 409.
    assertEquals(server.post("/api/v1/admin/roles", Json.obj("name" -> Json.fromString("twice")), admin).status, 409)
    assertEquals(server.get("/api/v1/admin/roles/no-such-role", admin).status, 404)
    // A maxRiskLevel that is not a known risk level is a 400.
    val badRisk = server.post("/api/v1/admin/roles", Json.obj("name" -> Json.fromString("bad"),
      "maxRiskLevel" -> Json.fromString("Apocalyptic")), admin)
    assertEquals(badRisk.status, 400, badRisk.body)
  }
