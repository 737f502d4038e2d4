/*
 * Calls the health and OpenAPI endpoints without a token and checks their JSON: status ok, this
 * JVM's process id, a version field, and the documented route paths.
 */
package unnamed

/** Health checks and the OpenAPI document, without signing in. */
class HealthDocsTest extends ServerSuite:

  test("GET /health and /api/v1/health report ok with the process id") {
    val root = server.get("/health")
    assertEquals(root.status, 200)
    assertEquals(root.json.hcursor.get[String]("status"), Right("ok"))
    val api = server.get("/api/v1/health")
    assertEquals(api.status, 200)
    // Equality with ProcessHandle.current() requires the server to run inside the test's own JVM.
    assertEquals(api.json.hcursor.get[Long]("pid"), Right(ProcessHandle.current().pid()))
    assert(api.json.hcursor.get[String]("version").isRight, api.body)
  }

  test("GET /api/v1/docs is an OpenAPI document listing the routes") {
    val docs = server.get("/api/v1/docs")
    assertEquals(docs.status, 200)
    // A missing or non-object paths field yields an empty set, so every route then fails, with the
    // sorted list in its message.
    val paths = docs.json.hcursor.downField("paths").keys.map(_.toSet).getOrElse(Set.empty)
    List("/api/v1/health", "/api/v1/chat", "/api/v1/conversations", "/api/v1/admin/users", "/api/v1/events")
      .foreach(p => assert(paths.contains(p), s"$p missing from ${paths.toList.sorted}"))
  }
