/*
 * An in-memory HTTP server on the JDK's HttpServer that answers agent registration, stats, error
 * and warning logs, service credits, web search and knowledge calls, with extra /stub routes that
 * seed instruments and shared knowledge and read back everything recorded. Each request goes
 * through handle: it parses the body as JSON, or wraps unparseable text as a JSON string, and
 * requires a non-empty X-API-Key on every non-/stub path. It then runs route or stubAdmin while
 * holding the instance lock, so the four pool threads take turns with the shared maps. Handlers
 * return a status and JSON pair, with failures built by error, and handle writes that pair back as
 * compact JSON. Requests are served only after start, and the companion's fromConfig builds and
 * starts a server from system properties or environment variables.
 */
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.{Json, JsonObject}
import io.circe.parser.parse

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import scala.collection.mutable

/** STAND-IN for the remote Hefty platform server, which is an outside service and is not rebuilt in
  * this project. It answers every call `unnamed.PlatformClient` makes, keeping in memory what it is
  * sent and returning it:
  *
  *   - POST /api/agents/register: registers (or re-registers) an agent; answers its platform id and
  *     the account info
  *   - POST /api/agents/:id/stats adds the per-user deltas it is sent; PUT replaces them with the
  *     absolute values sent
  *   - POST /api/agents/:id/errors and /warnings: keeps the log batches (413 past 100 entries)
  *   - GET /api/agent/instruments and /api/agent/services; POST /api/agent/services/:label/consume
  *     counts a credit (429 CREDIT_LIMIT_EXCEEDED once the cap is used up)
  *   - POST /api/agent/services/web_search/search, the operation the instruments answer lists at
  *     start: `limit` (default 3) result pages for the `query`, with the credits the service used
  *   - POST /api/knowledge/upload (403 KNOWLEDGE_LIMIT_REACHED past the plan's limit),
  *     /api/knowledge/download and /api/knowledge/shared/download
  *
  * Every /api call must carry the X-API-Key header, equal to the configured key when one is set.
  * Tests seed what the agent never sends through PUT /stub/instruments ({"instruments": [...]})
  * and PUT /stub/knowledge/shared (a JSON array of items), and read back the agent's submissions
  * with GET /stub/state.
  *
  * Configuration (system properties or environment): `platform.stub.host` / PLATFORM_STUB_HOST
  * (default 127.0.0.1), `platform.stub.port` / PLATFORM_STUB_PORT (default 8765, 0 picks a free
  * port), `platform.stub.api-key` / PLATFORM_STUB_API_KEY (default: any non-empty key). Point the
  * agent at it with `hefty.platform.url = "http://<host>:<port>"` and the same api-key.
  */
final class PlatformStub(host: String, port: Int, apiKey: Option[String]):

  private val MaxLogEntries = 100
  private val MaxKnowledgeItems = 20
  private val DefaultCreditCap = 100

  private final case class Agent(dbId: String, agentId: String, name: String, version: Option[String], baseUrl: Option[String])

  private val agents = mutable.LinkedHashMap.empty[String, Agent]
  private val stats = mutable.Map.empty[String, mutable.LinkedHashMap[String, JsonObject]]
  private val errorLogs = mutable.Map.empty[String, mutable.ListBuffer[Json]]
  private val warningLogs = mutable.Map.empty[String, mutable.ListBuffer[Json]]
  private val creditsUsed = mutable.LinkedHashMap("web_search" -> 0, "web_hooks" -> 0)
  private var instruments: Vector[Json] = Vector.empty
  private val knowledge = mutable.LinkedHashMap.empty[String, Json]
  private var sharedKnowledge: Vector[Json] = Vector.empty

  private val server = HttpServer.create(InetSocketAddress(host, port), 0)
  server.setExecutor(Executors.newFixedThreadPool(4, r => { val t = Thread(r, "platform-stub"); t.setDaemon(true); t }))
  server.createContext("/", exchange => handle(exchange))
  instruments = Vector(Json.obj(
    "serviceLabel" -> Json.fromString("web_search"), "displayName" -> Json.fromString("Web search"),
    "description" -> Json.fromString("Searches the web"), "baseUrl" -> Json.fromString(baseUrl),
    "instruments" -> Json.arr(Json.obj(
      "name" -> Json.fromString("web_search"),
      "description" -> Json.fromString("Searches the web and lists the pages that match a query"),
      "method" -> Json.fromString("POST"), "path" -> Json.fromString("/api/agent/services/web_search/search"),
      "parameters" -> Json.arr(
        Json.obj("name" -> Json.fromString("query"), "description" -> Json.fromString("What to search for"),
          "required" -> Json.True, "localizations" -> Json.obj("pl" -> Json.obj("description" -> Json.fromString("Czego szukać")))),
        Json.obj("name" -> Json.fromString("limit"), "description" -> Json.fromString("How many pages to list"),
          "required" -> Json.False, "defaultValue" -> Json.fromString("3"))),
      "localizations" -> Json.obj("pl" -> Json.obj("name" -> Json.fromString("Wyszukiwarka")))
    ))
  ))

  def start(): PlatformStub =
    server.start()
    this

  def stop(): Unit = server.stop(0)

  /** The base URL the agent's `hefty.platform.url` should be set to. */
  def baseUrl: String = s"http://$host:${server.getAddress.getPort}"

  private def handle(exchange: HttpExchange): Unit =
    val (status, body) =
      try
        val method = exchange.getRequestMethod
        val path = exchange.getRequestURI.getPath.stripSuffix("/").split("/").toList.filter(_.nonEmpty)
        val text = String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
        val json = if text.isBlank then Json.obj() else parse(text).getOrElse(Json.fromString(text))
        if path.headOption.contains("stub") then synchronized(stubAdmin(method, path.tail, json))
        else
          val key = Option(exchange.getRequestHeaders.getFirst("X-API-Key")).filter(_.nonEmpty)
          if key.isEmpty || apiKey.exists(k => !key.contains(k)) then error(401, "Invalid API key")
          else synchronized(route(method, path, json, text.length))
      catch case e: Exception => error(500, s"Stub failure: ${e.getMessage}")
    val bytes = body.noSpaces.getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()

  private def route(method: String, path: List[String], json: Json, size: Int): (Int, Json) =
    (method, path) match
      case ("POST", List("api", "agents", "register")) => register(json)
      case (("POST" | "PUT"), List("api", "agents", id, "stats")) => withAgent(id)(recordStats(_, json, absolute = method == "PUT"))
      case ("POST", List("api", "agents", id, "errors")) => withAgent(id)(a => keepLogs(errorLogs, a, json, size))
      case ("POST", List("api", "agents", id, "warnings")) => withAgent(id)(a => keepLogs(warningLogs, a, json, size))
      case ("GET", List("api", "agent", "instruments")) => (200, Json.obj("instruments" -> Json.fromValues(instruments)))
      case ("GET", List("api", "agent", "services")) =>
        (200, Json.obj("services" -> Json.fromValues(serviceLabels.map(Json.fromString)), "usage" -> usageJson))
      case ("POST", List("api", "agent", "services", label, "consume")) => consume(label)
      case ("POST", List("api", "agent", "services", "web_search", "search")) => search(json)
      case ("POST", List("api", "knowledge", "upload")) => upload(json)
      case ("POST", List("api", "knowledge", "download")) =>
        val ids = json.hcursor.get[Option[List[String]]]("ids").toOption.flatten
        (200, Json.fromValues(filterByType(knowledge.values.toVector, json).filter(i => ids.forall(_.contains(itemId(i))))))
      case ("POST", List("api", "knowledge", "shared", "download")) => (200, Json.fromValues(filterByType(sharedKnowledge, json)))
      case _ => error(404, s"No such platform endpoint: $method /${path.mkString("/")}")

  private def stubAdmin(method: String, path: List[String], json: Json): (Int, Json) =
    (method, path) match
      case ("PUT", List("instruments")) =>
        instruments = json.hcursor.get[Vector[Json]]("instruments").getOrElse(Vector.empty)
        (200, Json.obj("instruments" -> Json.fromInt(instruments.size)))
      case ("PUT", List("knowledge", "shared")) =>
        sharedKnowledge = json.asArray.getOrElse(Vector.empty)
        (200, Json.obj("shared" -> Json.fromInt(sharedKnowledge.size)))
      case ("GET", List("state")) => (200, state)
      case _ => error(404, s"No such stub endpoint: $method /stub/${path.mkString("/")}")

  private def register(json: Json): (Int, Json) =
    val c = json.hcursor
    c.get[String]("agentId") match
      case Left(_) => error(400, "agentId is required")
      case Right(agentId) =>
        val dbId = agents.get(agentId).map(_.dbId).getOrElse(UUID.randomUUID().toString)
        val agent = Agent(dbId, agentId, c.get[String]("name").getOrElse(agentId),
          c.get[Option[String]]("version").toOption.flatten, c.get[Option[String]]("baseUrl").toOption.flatten)
        agents(agentId) = agent
        (200, Json.obj("agent" -> agentJson(agent), "accountInfo" -> accountInfo))

  private def withAgent(dbId: String)(f: Agent => (Int, Json)): (Int, Json) =
    agents.values.find(_.dbId == dbId).map(f).getOrElse(error(404, s"Unknown agent $dbId"))

  /** Deltas are added field by field (numbers summed, count maps merged); absolute values replace all users. */
  private def recordStats(agent: Agent, json: Json, absolute: Boolean): (Int, Json) =
    val users = json.hcursor.get[Vector[Json]]("users").getOrElse(Vector.empty)
    val current = if absolute then mutable.LinkedHashMap.empty[String, JsonObject] else stats.getOrElse(agent.dbId, mutable.LinkedHashMap.empty)
    users.foreach { u =>
      val c = u.hcursor
      for userKey <- c.get[String]("userKey").toOption; s <- c.downField("stats").focus.flatMap(_.asObject) do
        current(userKey) = current.get(userKey).fold(s)(addStats(_, s))
    }
    stats(agent.dbId) = current
    (200, Json.obj("agent" -> agentJson(agent), "users" -> usersJson(agent.dbId), "accountInfo" -> accountInfo))

  private def addStats(a: JsonObject, b: JsonObject): JsonObject =
    b.toList.foldLeft(a) { case (acc, (k, v)) =>
      val merged = (acc(k), v) match
        case (Some(x), y) if x.isNumber && y.isNumber =>
          Json.fromBigDecimal(x.asNumber.flatMap(_.toBigDecimal).getOrElse(BigDecimal(0)) + y.asNumber.flatMap(_.toBigDecimal).getOrElse(BigDecimal(0)))
        case (Some(x), y) if x.isObject && y.isObject => Json.fromJsonObject(addStats(x.asObject.get, y.asObject.get))
        case (_, y) => y
      acc.add(k, merged)
    }

  private def keepLogs(store: mutable.Map[String, mutable.ListBuffer[Json]], agent: Agent, json: Json, size: Int): (Int, Json) =
    val logs = json.hcursor.get[Vector[Json]]("logs").getOrElse(Vector.empty)
    if logs.size > MaxLogEntries || size > 1_000_000 then error(413, s"Batch too large: ${logs.size} entries")
    else
      store.getOrElseUpdate(agent.dbId, mutable.ListBuffer.empty) ++= logs
      (200, Json.obj("accepted" -> Json.fromInt(logs.size), "total" -> Json.fromInt(store(agent.dbId).size)))

  private def consume(rawLabel: String): (Int, Json) =
    val label = rawLabel.toLowerCase
    if !serviceLabels.contains(label) then error(404, s"Unknown service $label")
    else
      val used = creditsUsed.getOrElse(label, 0)
      if used >= DefaultCreditCap then error(429, "CREDIT_LIMIT_EXCEEDED")
      else
        creditsUsed(label) = used + 1
        (200, usage(label))

  /** Result pages named after the query, numbered up to the limit, and the credits web_search used. */
  private def search(json: Json): (Int, Json) =
    json.hcursor.get[String]("query") match
      case Left(_) => error(400, "query is required")
      case Right(query) =>
        val limit = json.hcursor.get[Int]("limit").getOrElse(3)
        val pages = (1 to limit).map(i => Json.obj(
          "title" -> Json.fromString(s"$query, page $i"),
          "url" -> Json.fromString(s"https://search.example/${java.net.URLEncoder.encode(query, StandardCharsets.UTF_8)}/$i")))
        (200, Json.obj("query" -> Json.fromString(query), "results" -> Json.fromValues(pages),
          "creditsUsed" -> Json.fromInt(creditsUsed("web_search"))))

  /** Items are kept under their own "id" or, lacking one, a fresh platform id; an item that is not an
    * object with a string "knowledgeType" fails.
    */
  private def upload(json: Json): (Int, Json) =
    val items = json.asArray.getOrElse(Vector.empty)
    val (accepted, rejected) = items.partition(_.hcursor.get[String]("knowledgeType").isRight)
    val stored = accepted.map { i =>
      val id = i.hcursor.get[String]("id").getOrElse(UUID.randomUUID().toString)
      id -> i.deepMerge(Json.obj("id" -> Json.fromString(id)))
    }
    if knowledge.size + stored.map(_._1).filterNot(knowledge.contains).distinct.size > MaxKnowledgeItems then
      error(403, s"KNOWLEDGE_LIMIT_REACHED: plan allows $MaxKnowledgeItems items")
    else
      stored.foreach { case (id, item) => knowledge(id) = item }
      (200, Json.obj(
        "success" -> Json.fromInt(accepted.size),
        "failed" -> Json.fromInt(rejected.size),
        "total" -> Json.fromInt(items.size),
        "errors" -> Json.fromValues(rejected.map(_ => Json.fromString("Knowledge item without knowledgeType")))
      ))

  private def itemId(item: Json): String = item.hcursor.get[String]("id").getOrElse("")

  private def filterByType(items: Vector[Json], request: Json): Vector[Json] =
    request.hcursor.get[Option[String]]("type").toOption.flatten match
      case Some(t) => items.filter(_.hcursor.get[String]("knowledgeType").toOption.contains(t))
      case None => items

  private def serviceLabels: List[String] =
    (creditsUsed.keys.toList ++ instruments.flatMap(_.hcursor.get[String]("serviceLabel").toOption)).distinct

  private def usage(label: String): Json =
    Json.obj("creditsUsed" -> Json.fromInt(creditsUsed.getOrElse(label, 0)), "creditsCap" -> Json.fromInt(DefaultCreditCap))

  private def usageJson: Json = Json.fromFields(serviceLabels.map(l => l -> usage(l)))

  private def accountInfo: Json = Json.obj(
    "plan" -> Json.obj(
      "slug" -> Json.fromString("basic"),
      "name" -> Json.fromString("Basic"),
      "limits" -> Json.obj(
        "maxConnectedAgents" -> Json.fromInt(1),
        "maxSkills" -> Json.fromInt(10),
        "maxKnowledgeItems" -> Json.fromInt(MaxKnowledgeItems),
        "supportAvailable" -> Json.False,
        "webSearchCredits" -> Json.fromInt(DefaultCreditCap),
        "webHooksCredits" -> Json.fromInt(DefaultCreditCap)
      )
    ),
    "purchasedPlugins" -> Json.arr(),
    "credits" -> Json.fromFields(creditsUsed.keys.toList.map(l => l -> usage(l)))
  )

  private def agentJson(a: Agent): Json = Json.obj(
    "id" -> Json.fromString(a.dbId),
    "agentId" -> Json.fromString(a.agentId),
    "name" -> Json.fromString(a.name),
    "version" -> a.version.fold(Json.Null)(Json.fromString),
    "baseUrl" -> a.baseUrl.fold(Json.Null)(Json.fromString)
  )

  private def usersJson(dbId: String): Json =
    Json.fromValues(stats.getOrElse(dbId, mutable.LinkedHashMap.empty).toList.map { case (k, s) =>
      Json.obj("userKey" -> Json.fromString(k), "stats" -> Json.fromJsonObject(s))
    })

  private def state: Json = Json.obj(
    "agents" -> Json.fromValues(agents.values.toList.map(a =>
      agentJson(a).deepMerge(Json.obj(
        "users" -> usersJson(a.dbId),
        "errors" -> Json.fromValues(errorLogs.get(a.dbId).toList.flatten),
        "warnings" -> Json.fromValues(warningLogs.get(a.dbId).toList.flatten)
      ))
    )),
    "usage" -> usageJson,
    "knowledge" -> Json.fromValues(knowledge.values)
  )

  private def error(status: Int, message: String): (Int, Json) = (status, Json.obj("error" -> Json.fromString(message)))

object PlatformStub:

  private def setting(property: String, env: String): Option[String] =
    sys.props.get(property).orElse(sys.env.get(env)).filter(_.nonEmpty)

  /** Starts a stub configured from system properties / environment (see the class doc). */
  def fromConfig(): PlatformStub =
    PlatformStub(
      setting("platform.stub.host", "PLATFORM_STUB_HOST").getOrElse("127.0.0.1"),
      setting("platform.stub.port", "PLATFORM_STUB_PORT").map(_.toInt).getOrElse(8765),
      setting("platform.stub.api-key", "PLATFORM_STUB_API_KEY")
    ).start()

  def main(args: Array[String]): Unit =
    val stub = fromConfig()
    println(s"Platform stand-in listening on ${stub.baseUrl}")
    Thread.currentThread().join()
