/*
 * Exercises the knowledge HTTP API on the suite's server, and goes to the server's services
 * directly for full-text and vector search. Skills are created by posting a bundle to the import
 * endpoint, and their ids are found by listing skills by name, so most tests begin with
 * importSkills. Entities are saved straight through the knowledge store, since the tests build
 * them with statements directly. One test starts a second TestServer so that an exported bundle
 * can move between data dirs.
 */
package unnamed

import io.circe.Json

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** Knowledge: created by a bundle import, listed, read, updated, searched (full text and vector),
  * consolidated, deleted; a bundle exported from one data dir and imported into another; a text
  * file through the file import endpoint becoming knowledge; and the error paths those rest on. */
class KnowledgeTest extends ServerSuite:

  /**
   * Shorthand for a JSON string value, used throughout to keep the request bodies short.
   */
  private def s(v: String) = Json.fromString(v)

  /**
   * Builds a skill bundle item in category "travel" whose description is "How to " followed by the
   * name; for example, "book a train" gets "How to book a train".
   */
  private def skill(name: String, guidance: String, keywords: String*): Json = Json.obj(
    "knowledgeType" -> s("skill"), "name" -> s(name), "description" -> s(s"How to $name"),
    "category" -> s("travel"), "guidance" -> s(guidance), "keywords" -> Json.arr(keywords.map(s)*)
  )

  /**
   * Wraps items in the format and version envelope that the import endpoint checks.
   */
  private def bundle(items: Json*): Json =
    Json.obj("format" -> s("lumen-knowledge-bundle"), "version" -> Json.fromInt(1), "items" -> Json.arr(items*))

  /** Imports a bundle and returns the ids of the skills now named `names`. */
  private def importSkills(srv: TestServer, token: String, items: Json*): Map[String, String] =
    // Asserts that every item was imported, then maps name to id over all listed skills, including
    // ones imported earlier; with duplicate names, toMap keeps the last one listed.
    val r = srv.post("/api/v1/knowledge/import", bundle(items*), token)
    assertEquals(r.status, 200, r.body)
    assertEquals(r.json.hcursor.get[Int]("imported"), Right(items.size), r.body)
    listed(srv, token).map(i => i.hcursor.get[String]("name").toOption.get -> i.hcursor.get[String]("id").toOption.get).toMap

  private def listed(srv: TestServer, token: String): List[Json] =
    // Lists only knowledgeType=skill, so antipatterns imported with skills never reach
    // importSkills' map.
    val r = srv.get("/api/v1/knowledge?knowledgeType=skill", token)
    assertEquals(r.status, 200, r.body)
    r.json.hcursor.downField("items").as[List[Json]].toOption.get

  test("knowledge is created, listed, read, updated, searched by text and vector, and deleted") {
    val token = server.setupAndLogin()
    val ids = importSkills(server, token, skill("book a train", "Compare fares on the rail operator site", "train", "ticket"))
    val id = ids("book a train")

    val got = server.get(s"/api/v1/knowledge/$id", token)
    assertEquals(got.status, 200, got.body)
    assert(got.body.contains("Compare fares"), got.body)

    // The body's "id" says "ignored", yet the item named in the path is the one updated.
    val upd = server.put(s"/api/v1/knowledge/$id", Json.obj("id" -> s("ignored"), "guidance" -> s("Book early for the cheapest seats")), token)
    assertEquals(upd.status, 200, upd.body)
    assert(server.get(s"/api/v1/knowledge/$id", token).body.contains("cheapest seats"))

    // Full text search over the stored skills.
    val fts = server.services.knowledgeStore.searchSkills("cheapest seats", 10)
    // Each hit's first element is the skill id; the store is queried directly with at most 10
    // results.
    assert(fts.exists(_._1 == id), fts.toString)

    // Vector search as the reasoning loop runs it: the retriever over the sqlite-vec index.
    val indexer = server.services.knowledgeIndexer.get
    // Fails with the indexer's description when the sqlite-vec backed index is not in use.
    assert(indexer.isInstanceOf[VecKnowledgeIndexer], s"no vector index (npm ci installs sqlite-vec): $indexer")
    val retriever = RetrieverFactory.create(server.services.knowledgeStore, indexer, server.services.swappableEmbeddingService,
      new KnowledgeRetrieverConfig(0.0f, false, 1.0f, 0.0f, 0.0f))
    given scala.concurrent.ExecutionContext = server.ec
    // Retries until the new skill appears among the matches, since the index may not have caught
    // up with the import; each attempt waits at most 30 seconds.
    val hits = server.eventually() {
      val r = Await.result(retriever.execute(RetrievalQuery("How to book a train", RetrievalScope(true, None, None), 5, None)), 30.seconds)
      Option.when(r.matchedSkills.exists(_.skill.id == id))(r)
    }
    assert(hits.matchedSkills.nonEmpty)

    // Bulk delete takes its ids in a DELETE body, hence the generic request call; "deleted" counts
    // the items removed.
    val del = server.request("DELETE", "/api/v1/knowledge", Some(Json.obj("ids" -> Json.arr(s(id)))), Some(token))
    assertEquals(del.status, 200, del.body)
    assertEquals(del.json.hcursor.get[Int]("deleted"), Right(1), del.body)
    assertEquals(server.get(s"/api/v1/knowledge/$id", token).status, 404)
  }

  test("two skills are consolidated into one after confirmation") {
    val token = server.setupAndLogin()
    val ids = importSkills(server, token,
      skill("pack a suitcase", "Roll clothes to save space", "packing"),
      skill("pack hand luggage", "Keep liquids in a clear bag", "packing"))
    val pair = Json.arr(s(ids("pack a suitcase")), s(ids("pack hand luggage")))
    // Consolidation takes two posts: the proposal returned by the first is sent back unchanged,
    // with the same ids, to confirm.
    val proposed = server.post("/api/v1/knowledge/consolidate", Json.obj("ids" -> pair), token)
    assertEquals(proposed.status, 200, proposed.body)
    val proposal = proposed.json.hcursor.downField("proposal").focus.get
    val confirmed = server.post("/api/v1/knowledge/consolidate/confirm", Json.obj("ids" -> pair, "proposal" -> proposal), token)
    assertEquals(confirmed.status, 200, confirmed.body)
    // Only items with status "active" count, so the originals may still be listed under another
    // status.
    val active = listed(server, token).filter(_.hcursor.get[String]("status") == Right("active")).flatMap(_.hcursor.get[String]("id").toOption)
    assert(!active.contains(ids("pack a suitcase")) && !active.contains(ids("pack hand luggage")), active.toString)
  }

  test("an entity keeps repeated statements when edited, and entities consolidated into one keep them all") {
    val token = server.setupAndLogin()
    val now = java.time.Instant.now()
    // Saves each entity straight through the store with one "fact" statement whose id is
    // "statement-" plus the entity id; .get throws if saving fails.
    val ids = List("Lisbon" -> "capital of Portugal", "Porto" -> "city on the Douro").map { (name, fact) =>
      val id = java.util.UUID.randomUUID().toString
      server.services.knowledgeStore.saveEntity(KnowledgeEntity(id, 1, EntityType.Concept, name, Nil,
        List(KnowledgeStatement(s"statement-$id", "fact", fact, StatementSource.UserProvided, None)), None,
        source = KnowledgeSource.consolidated(Nil), createdAt = now, updatedAt = now, usageCount = 0)).get
      id
    }
    // A second statement of a predicate the entity already has is added beside it.
    val facts = Json.arr(List("capital of Portugal", "on the Tagus").map(v => Json.obj("predicate" -> s("fact"), "value" -> s(v)))*)
    // Sends the existing fact together with a new one under the same predicate; both must survive
    // into the merged entity.
    assertEquals(server.put(s"/api/v1/knowledge/${ids.head}", Json.obj("id" -> s(ids.head), "statements" -> facts), token).status, 200)
    val proposal = Json.obj("name" -> s("Portuguese cities"), "description" -> s("Two cities"), "category" -> s("concept"),
      "guidance" -> s(""), "knowledgeType" -> s("entity"))
    val confirmed = server.post("/api/v1/knowledge/consolidate/confirm", Json.obj("ids" -> Json.arr(ids.map(s)*), "proposal" -> proposal), token)
    assertEquals(confirmed.status, 200, confirmed.body)
    // newItemId names the merged entity, which must carry all three facts from both sources.
    val merged = server.get(s"/api/v1/knowledge/${confirmed.json.hcursor.get[String]("newItemId").toOption.get}", token)
    assert(List("capital of Portugal", "on the Tagus", "city on the Douro").forall(merged.body.contains), merged.body)
  }

  test("a bundle exported from one data dir is imported into another") {
    val token = server.setupAndLogin()
    val ids = importSkills(server, token, skill("renew a passport", "Apply three months before travel", "passport"))
    val exported = server.post("/api/v1/knowledge/export", Json.obj("ids" -> Json.arr(s(ids("renew a passport")))), token)
    assertEquals(exported.status, 200, exported.body)
    // A separate server with its own data dir, closed in finally whatever the assertions do.
    val other = new TestServer()
    try
      val otherToken = other.setupAndLogin()
      val r = other.post("/api/v1/knowledge/import", exported.json, otherToken)
      assertEquals(r.status, 200, r.body)
      assertEquals(r.json.hcursor.get[Int]("imported"), Right(1), r.body)
      val names = listed(other, otherToken).flatMap(_.hcursor.get[String]("name").toOption)
      // The other server's skill list holds exactly the one exported skill.
      assertEquals(names, List("renew a passport"))
    finally other.close()
  }

  test("a text file goes through the file import endpoint") {
    val token = server.setupAndLogin()
    val file = Json.obj("name" -> s("notes.txt"), "content" -> s("# Flight refunds\nWhen a flight is cancelled, ask Air Corvid for a refund within seven days."))
    val r = server.post("/api/v1/knowledge/import-files", Json.obj("files" -> Json.arr(file)), token)
    assertEquals(r.status, 200, r.body)
    assertEquals(r.json.hcursor.get[Int]("imported"), Right(1), r.body)
    // The text became knowledge: a skill named after its heading and an entity it names.
    val items = server.get("/api/v1/knowledge", token)
    // Checks the quoted names in the raw listing, so a heading and an entity must both have become
    // items.
    assert(items.body.contains("\"Flight refunds\"") && items.body.contains("\"Air Corvid\""), items.body)
    // A .pdf name is counted as failed; the response status is not checked, only the "failed"
    // count.
    val bad = server.post("/api/v1/knowledge/import-files", Json.obj("files" -> Json.arr(Json.obj("name" -> s("x.pdf"), "content" -> s("a" * 40)))), token)
    assertEquals(bad.json.hcursor.get[Int]("failed"), Right(1), bad.body)
    // The name differs in case from notes.txt, and the content is only padding around two words;
    // this file must fail with a "too short" message.
    val short = server.post("/api/v1/knowledge/import-files", Json.obj("files" -> Json.arr(Json.obj("name" -> s("NOTE.MD"), "content" -> s("  too short  ")))), token)
    assertEquals(short.json.hcursor.get[Int]("failed"), Right(1), short.body)
    assert(short.body.contains("too short"), short.body)
  }

  test("unknown ids are 404, malformed bodies and bundles 400, and no session 401") {
    val token = server.setupAndLogin()
    assertEquals(server.get("/api/v1/knowledge/no-such-item", token).status, 404)
    assertEquals(server.put("/api/v1/knowledge/no-such-item", Json.obj("id" -> s("x"), "name" -> s("y")), token).status, 404)
    // A consolidate body without "ids" is rejected with 400.
    assertEquals(server.post("/api/v1/knowledge/consolidate", Json.obj("nope" -> Json.True), token).status, 400)
    val before = listed(server, token).size
    // One valid skill plus one item missing its fields: the whole bundle is rejected, and the
    // unchanged count shows the import is all-or-nothing.
    val bad = server.post("/api/v1/knowledge/import", bundle(skill("fine", "ok"), Json.obj("knowledgeType" -> s("skill"))), token)
    assertEquals(bad.status, 400, bad.body)
    assertEquals(listed(server, token).size, before, "a malformed bundle must write nothing")
    assertEquals(server.get("/api/v1/knowledge").status, 401)
  }

  test("list filters by type and pages; PUT updates the item the path names; delete reports unknown ids; export rejects unknown types") {
    val token = server.setupAndLogin()
    val ids = importSkills(server, token, skill("fold a map", "Fold along the creases"), skill("read a map", "North is up"),
      Json.obj("knowledgeType" -> s("antipattern"), "name" -> s("trusting old maps"), "description" -> s("Roads change")))
    val anti = server.get("/api/v1/knowledge?knowledgeType=antipattern", token).json.hcursor.downField("items").as[List[Json]].toOption.get
    assert(anti.nonEmpty && anti.forall(_.hcursor.get[String]("knowledgeType") == Right("antipattern")), anti.toString)
    assert(!anti.exists(_.hcursor.get[String]("name") == Right("fold a map")))
    // With limit=1 the page holds one item, while "total" counts every matching skill, at least
    // the two imported here.
    val page = server.get("/api/v1/knowledge?knowledgeType=skill&limit=1", token).json.hcursor
    assertEquals(page.downField("items").as[List[Json]].toOption.get.size, 1)
    assert(page.get[Int]("total").toOption.get >= 2, page.focus.toString)

    // The body names the other item; the path decides which one changes.
    val upd = server.put(s"/api/v1/knowledge/${ids("fold a map")}", Json.obj("id" -> s(ids("read a map")), "name" -> s("fold a paper map")), token)
    assertEquals(upd.status, 200, upd.body)
    assert(server.get(s"/api/v1/knowledge/${ids("fold a map")}", token).body.contains("fold a paper map"))
    assert(!server.get(s"/api/v1/knowledge/${ids("read a map")}", token).body.contains("fold a paper map"))

    // One real id and one unknown id: the call still answers 200, deletes 1 item and reports 1
    // error.
    val del = server.request("DELETE", "/api/v1/knowledge", Some(Json.obj("ids" -> Json.arr(s(ids("read a map")), s("no-such-item")))), Some(token))
    assertEquals(del.status, 200, del.body)
    assertEquals(del.json.hcursor.get[Int]("deleted"), Right(1), del.body)
    assertEquals(del.json.hcursor.downField("errors").as[List[String]].map(_.size), Right(1), del.body)

    // An unknown type in knowledgeTypes makes the export fail with 400.
    assertEquals(server.post("/api/v1/knowledge/export", Json.obj("knowledgeTypes" -> Json.arr(s("widget"))), token).status, 400)
  }

