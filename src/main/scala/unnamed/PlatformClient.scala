package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.platform.PlatformLogBuffer.AggregatedLogEntry
import unnamed.HeftyConfig.Platform as PlatformConfig

import io.circe.parser.decode
import io.circe.syntax.*
import io.circe.Json

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration
import scala.util.{Failure, Try}

/** HTTP client for all communication with the Unnamed platform.
  *
  * Handles:
  * - Agent registration: POST /api/agents/register
  * - Stats reporting: POST or PUT /api/agents/:id/stats
  * - Knowledge download: POST /api/knowledge/download
  * - Shared knowledge download: POST /api/knowledge/shared/download
  * - Service instruments: GET /api/agent/instruments
  * - Service discovery: GET /api/agent/services
  * - Credit consumption: POST /api/agent/services/:usageLabel/consume
  * - Error logs: POST /api/agents/:id/errors
  * - Warnings: POST /api/agents/:id/warnings
  *
  * All requests include the X-API-Key header.
  * Agent stats requests include the agent ID in the URL path.
  */
class PlatformClient(config: PlatformConfig) extends LazyLogging:

  import PlatformClient.*

  /**
   * The connect timeout of 10 seconds applies to every call made through this shared client. Each
   * request also sets its own 30-second timeout for the whole exchange.
   */
  private val httpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .build()

  def baseUrl: String = config.url.stripSuffix("/")

  private def apiKey: Option[String] = config.apiKey

  /** Register this agent with the platform.
    *
    * @param agentId Local agent identifier
    * @param name Display name for the agent
    * @param version Agent version string
    * @param baseUrlOverride Optional base URL to report to the platform
    */
  def registerAgent(
      agentId: String,
      name: String,
      version: Option[String],
      baseUrlOverride: Option[String]
  ): Try[Json] =
    // Absent optional values are sent as explicit JSON null, not left out of the object.
    val json = Json.obj(
      "agentId" -> Json.fromString(agentId),
      "name" -> Json.fromString(name),
      "version" -> version.fold(Json.Null)(Json.fromString),
      "baseUrl" -> baseUrlOverride.fold(Json.Null)(Json.fromString)
    )
    post(s"$baseUrl/api/agents/register", json)

  /** Post agent stats to the platform.
    *
    * @param agentId The agent ID
    * @param name The agent's display name
    * @param users List of user stats to report
    */
  def postAgentStats(
      agentId: String,
      name: String,
      users: List[UserStatsPayload]
  ): Try[Json] =
    val json = Json.obj(
      "name" -> Json.fromString(name),
      "users" -> Json.fromValues(users.map(_.asJson))
    )
    post(s"$baseUrl/api/agents/$agentId/stats", json)

  /** Send stats via PUT (alternative method). */
  def putAgentStats(
      agentId: String,
      name: String,
      users: List[UserStatsPayload]
  ): Try[Json] =
    val json = Json.obj(
      "name" -> Json.fromString(name),
      "users" -> Json.fromValues(users.map(_.asJson))
    )
    send(s"$baseUrl/api/agents/$agentId/stats", json, "PUT")

  /** Fetch the list of available service instruments from the platform.
    *
    * @return List of available service instruments
    */
  def fetchInstruments(): Try[PlatformInstrumentsResponse] =
    logger.debug("Fetching service instruments from platform")
    // Wrapping the decode in Try turns a malformed response into a Failure instead of a thrown
    // exception.
    get(s"$baseUrl/api/agent/instruments").flatMap: json =>
      Try(decodeInstruments(json))

  /** Discover available platform services.
    *
    * Fetches the list of services the platform exposes to this agent,
    * optionally with a gateway usage section.
    *
    * @return Services list and optional gateway usage
    */
  def fetchServices(): Try[PlatformServicesResponse] =
    logger.debug("Fetching services from platform")
    get(s"$baseUrl/api/agent/services").flatMap: json =>
      Try(decodeServices(json))

  /** Consume a credit for a platform service.
    *
    * @param service The service usageLabel (e.g. "web_search")
    * @return Current usage report
    */
  def consumeCredit(service: String): Try[PlatformServiceUsage] =
    // The label is trimmed and lower-cased before use, so " SearXNG " becomes "web_search" and
    // "Foo" becomes "foo".
    val usageLabel = resolveUsageLabel(service)
    logger.debug(s"Consuming credit for service: $service (usage label: $usageLabel)")
    post(s"$baseUrl/api/agent/services/$usageLabel/consume", Json.obj()).flatMap: json =>
      Try(decodeConsumeResponse(json))

  /** Check if the platform services endpoint can be reached and decoded.
    *
    * @return Success(true) if the services response was fetched and decoded,
    *         Failure if the call fails
    */
  def isServicesAvailable(): Try[Boolean] =
    // This never yields Success(false). Any fetch or decode error comes back as the Failure.
    fetchServices().map(_ => true)

  /** Download knowledge items from the platform,
    * optionally filtered by type and/or IDs.
    *
    * @param knowledgeType Optional type filter
    * @param ids Optional IDs to filter by
    */
  def downloadKnowledge(
      knowledgeType: Option[String],
      ids: Option[List[String]]
  ): Try[Json] =
    val json = Json.obj(
      "type" -> knowledgeType.fold(Json.Null)(Json.fromString),
      "ids" -> ids.fold(Json.Null)(l => Json.fromValues(l.map(Json.fromString)))
    )
    post(s"$baseUrl/api/knowledge/download", json)

  /** Download shared knowledge items from the platform,
    * optionally filtered by type.
    *
    * @param sharedType Optional type filter
    */
  def downloadSharedKnowledge(
      sharedType: Option[String]
  ): Try[Json] =
    val json = Json.obj(
      "type" -> sharedType.fold(Json.Null)(Json.fromString)
    )
    post(s"$baseUrl/api/knowledge/shared/download", json)

  /** Submit aggregated error logs in batches that stay within the platform limits, each stack trace under
    * `stackTrace`. Stops at the first batch that fails and returns its failure.
    */
  def submitErrorLogs(agentId: String, logs: List[AggregatedLogEntry]): Try[Unit] =
    PlatformLogBatcher.batchLogs(logs).foldLeft(Try(())) { (result, batch) =>
      result.flatMap(_ =>
        post(s"$baseUrl/api/agents/$agentId/errors", PlatformLogBatcher.logsToJson(batch, "stackTrace")).map(_ => ())
      )
    }

  /** Submit one batch of aggregated warnings, each stack trace under `context`. A 429 fails with
    * [[PlatformClient.PlatformRateLimited]], a 413 with [[PlatformClient.PlatformPayloadTooLarge]].
    */
  def submitWarnings(agentId: String, logs: List[AggregatedLogEntry]): Try[Json] =
    post(s"$baseUrl/api/agents/$agentId/warnings", PlatformLogBatcher.logsToJson(logs, "context"))

  /** POST JSON to the given URL with the API key header. */
  def post(url: String, json: Json): Try[Json] =
    send(url, json, "POST")

  /** GET from the given URL with the API key header. Returns decoded JSON. */
  private[unnamed] def get(url: String): Try[Json] =
    // A missing key fails before any network call is made.
    apiKey match
      case None =>
        Failure(IllegalStateException("No API key configured"))
      case Some(key) =>
        // Try also captures I/O errors, timeouts, a malformed URI and the non-2xx exception thrown
        // by sendGet.
        Try(sendGet(url, key))

  /** Sends JSON with the given method to the URL with the API key header. */
  private[unnamed] def send(url: String, json: Json, method: String): Try[Json] =
    apiKey match
      case None =>
        Failure(IllegalStateException("No API key configured"))
      case Some(key) =>
        Try(sendRequest(url, key, method, json))

  private def sendGet(url: String, key: String): Json =
    val requestBuilder = HttpRequest.newBuilder()
      .uri(URI.create(url))
      .timeout(Duration.ofSeconds(30))
      .header("Content-Type", "application/json")
      .header("X-API-Key", key)
      .GET()

    val response = httpClient.send(
      requestBuilder.build(),
      BodyHandlers.ofString()
    )
    val body = response.body()
    val statusCode = response.statusCode()
    // GET treats every non-2xx status the same way. Only sendRequest maps 429 and 413 to their own
    // exception types.
    if statusCode < 200 || statusCode >= 300 then
      throw RuntimeException(
        s"Platform API error $statusCode: ${summarizeErrorBody(body)}${retryAfterSuffix(response)}"
      )

    // A 2xx body that isn't JSON becomes {"raw": body}. The request still succeeds here, but a
    // later typed decode of that object will fail.
    decode[Json](body).getOrElse(wrapRawResponse(body))

  private def sendRequest(url: String, key: String, method: String, json: Json): Json =
    val requestBuilder = HttpRequest.newBuilder()
      .uri(URI.create(url))
      .timeout(Duration.ofSeconds(30))
      .header("Content-Type", "application/json")
      .header("X-API-Key", key)
      .method(method, BodyPublishers.ofString(json.noSpaces))

    val response = httpClient.send(
      requestBuilder.build(),
      BodyHandlers.ofString()
    )
    val body = response.body()
    val statusCode = response.statusCode()

    if statusCode < 200 || statusCode >= 300 then
      // Callers can match on PlatformRateLimited or PlatformPayloadTooLarge. Every other non-2xx
      // status is a plain RuntimeException.
      if statusCode == 429 then
        throw PlatformRateLimited(parseRetryAfter(response), summarizeErrorBody(body), PlatformRateLimited.Reason.fromWireName(body))
      else if statusCode == 413 then
        throw PlatformPayloadTooLarge(summarizeErrorBody(body))
      else
        throw RuntimeException(
          s"Platform API error $statusCode: ${summarizeErrorBody(body)}${retryAfterSuffix(response)}"
        )

    decode[Json](body).getOrElse(wrapRawResponse(body))

  /** Decode the services response. */
  private def decodeServices(json: Json): PlatformServicesResponse =
    // The Json is rendered back to text so the typed decoder can parse it. A decode error is
    // thrown and becomes a Failure in fetchServices.
    decode[PlatformServicesResponse](json.noSpaces) match
      case Right(resp) =>
        logger.debug(s"Services response decoded: ${resp.services.size} service(s), gateway usage section ${if resp.gatewayUsage.isDefined then "present" else "absent"}")
        resp
      case Left(error) =>
        throw RuntimeException(s"Failed to decode services response: $error")

object PlatformClient:

  /** Raised when the platform answers HTTP 429. */
  final case class PlatformRateLimited(
      retryAfterSeconds: Option[Long],
      detail: String,
      reason: PlatformRateLimited.Reason
  ) extends RuntimeException(PlatformLogBatcher.formatRateLimitMessage(retryAfterSeconds, detail))

  object PlatformRateLimited:

    /**
     * The wireName strings are the limit types as they appear on the wire.
     */
    enum Reason(val wireName: String):
      case RateLimited extends Reason("RATE_LIMITED")
      case DailyLimit extends Reason("DAILY_LIMIT")
      case CreditExhausted extends Reason("CREDIT_LIMIT_EXCEEDED")
      case Unknown extends Reason("UNKNOWN")

    object Reason:
      /** Reads the limit reason from a 429 response body. */
      def fromWireName(s: String): Reason =
        // A body that isn't JSON, or that has no readable error field, yields the unknown limit
        // type.
        decode[Json](s).toOption
          .flatMap(PlatformLogBatcher.parseErrorField)
          .map(PlatformLogBatcher.parseLimitType)
          .getOrElse(Reason.Unknown)

  /** Raised when the platform answers HTTP 413. */
  final case class PlatformPayloadTooLarge(detail: String)
      extends RuntimeException(s"Platform API error 413: $detail")

  /** Maps common service id aliases to their usage labels. */
  def resolveUsageLabel(s: String): String =
    s.trim.toLowerCase match
      case "searxng" => "web_search"
      case "webhooks" => "web_hooks"
      case other => other

  /**
   * Only the first Retry-After value is read, and only if it is whole seconds. An HTTP-date or any
   * other non-number gives None.
   */
  private def parseRetryAfter(response: HttpResponse[String]): Option[Long] =
    val header = response.headers().firstValue("Retry-After")
    if !header.isPresent then None
    else
      try Some(header.get().trim.toLong)
      catch case _: NumberFormatException => None

  private def retryAfterSuffix(response: HttpResponse[String]): String =
    val header = response.headers().firstValue("Retry-After")
    // The header text is copied verbatim, even when it isn't a number.
    if header.isPresent then s" (retry after ${header.get()} seconds)"
    else ""

  /**
   * An empty body gives "empty response", and a body starting with "<" gives an empty string. JSON
   * bodies give their string "error" or "message" field. Anything else is truncated.
   */
  private def summarizeErrorBody(body: String): String =
    val t = body.trim
    if t.isEmpty then "empty response"
    else if t.startsWith("<") then
      ""
    else
      decode[Json](t) match
        case Right(json) =>
          val c = json.hcursor
          c.get[String]("error")
            .orElse(c.get[String]("message"))
            .getOrElse(truncate(t))
        case Left(_) => truncate(t)

  private def truncate(s: String): String =
    // A 200-character body becomes its first 120 characters followed by "…".
    if s.length > 120 then s.take(120) + "…" else s

  private def decodeInstruments(json: Json): PlatformInstrumentsResponse =
    decode[PlatformInstrumentsResponse](json.noSpaces) match
      case Right(value) => value
      case Left(error) =>
        throw RuntimeException(s"Failed to decode instruments response: $error")

  private def decodeConsumeResponse(json: Json): PlatformServiceUsage =
    decode[PlatformServiceUsage](json.noSpaces) match
      case Right(value) => value
      case Left(error) =>
        throw RuntimeException(s"Failed to decode consume response: $error")

  private def wrapRawResponse(body: String): Json =
    Json.obj("raw" -> Json.fromString(body))
