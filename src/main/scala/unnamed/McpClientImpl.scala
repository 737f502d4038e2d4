package unnamed

import io.circe.Json
import io.circe.parser.parse
import com.typesafe.scalalogging.LazyLogging

import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest}
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.{ExecutionContext, Future, Promise}

/** Client for communicating with an MCP server over Streamable HTTP transport.
  *
  * @param endpoint
  *   the MCP endpoint configuration
  * @param client
  *   the underlying Java HttpClient
  */
class McpClientImpl(
    endpoint: McpEndpoint,
    client: HttpClient
) extends McpClient
    with LazyLogging:

  /**
   * Starts at 0 and uses incrementAndGet, so the first request id is 1. Being atomic, concurrent
   * calls never share an id.
   */
  private val requestId = new AtomicInteger(0)

  /** Session ID assigned by the server via the mcp-session-id header. */
  @volatile private[unnamed] var sessionId: Option[String] = None

  /** Base URL for the MCP endpoint (Streamable HTTP). */
  private def endpointUrl: String =
    // MCP servers expose a single endpoint URL for all JSON-RPC requests
    endpoint.transport match
      case McpTransport.Http(baseUrl)           => baseUrl.stripSuffix("/")
      case McpTransport.WebSocket(url)          => url.stripSuffix("/")
      // Stdio has no URL of its own, so the endpoint's url is used and command and args play no
      // part.
      case McpTransport.Stdio(command, args)    => endpoint.url.stripSuffix("/")

  /** Lists the tools available on the MCP server.
    *
    * @param context
    *   execution context for async operations
    * @return
    *   list of tool descriptors
    */
  override def listTools()(using
      context: ExecutionContext
  ): Future[List[McpTool]] =
    for
      response <- sendRequest("tools/list", Json.obj())
    yield
      // A missing or malformed "tools" field yields an empty list rather than a failure.
      val tools = response.hcursor
        .get[Vector[Json]]("tools")
        .toOption
        .getOrElse(Vector.empty)

      tools
        .map: json =>
          // A tool without a string name is listed as "unknown" instead of being dropped.
          val name = json.hcursor.get[String]("name").getOrElse("unknown")
          val description = json.hcursor.get[String]("description").toOption
          val inputSchema = json.hcursor
            .get[Json]("inputSchema")
            .getOrElse(Json.obj())

          McpTool(name, description, inputSchema)
        .toList

  /** Calls an MCP tool.
    *
    * @param name
    *   the tool name
    * @param arguments
    *   the tool arguments as JSON
    * @param context
    *   execution context for async operations
    * @return
    *   the tool execution result
    */
  override def request(name: String, arguments: Json)(using
      context: ExecutionContext
  ): Future[Json] =
    for
      response <- sendRequest(
        "tools/call",
        Json.obj(
          "name" -> Json.fromString(name),
          "arguments" -> arguments
        )
      )
    yield
      // MCP tools/call response has { content: [{ type: "text", text: "..." }] }
      // Unpack the text content so the merge step produces the expected shape
      response.hcursor
        .get[Vector[Json]]("content")
        .toOption
        .map: contentItems =>
          val textContents = contentItems.flatMap(
            _.hcursor.get[String]("text").toOption
          )
          // A single text item is parsed as JSON, and if it is not JSON it is returned as a
          // string. Several items stay unparsed strings. No text items at all returns the raw
          // result.
          if textContents.size == 1 then
            // Single text content — parse and return directly
            parse(textContents.head).getOrElse(Json.fromString(textContents.head))
          else if textContents.nonEmpty then
            // Multiple text contents — return as array
            Json.fromValues(textContents.map(Json.fromString))
          else response
        .getOrElse(response)

  /** Refreshes the MCP session by performing a health-check ping.
    */
  override def refresh()(using ExecutionContext): Future[Unit] =
    sendRequest("ping", Json.obj()).map(_ => ())

  /**
   * This only logs. The HttpClient passed in is not closed here.
   */
  override def close(): Unit =
    logger.debug("Closing MCP client for endpoint {}", endpoint.id)

  /** Sends a JSON-RPC request to the MCP server.
    *
    * @param method
    *   the JSON-RPC method name
    * @param params
    *   the request parameters
    * @return
    *   the result field of the JSON-RPC response, or the whole response if it
    *   has none
    */
  def sendRequest(
      method: String,
      params: Json
  ): Future[Json] =
    val promise = Promise[Json]()
    val id = requestId.incrementAndGet()

    val body = Json.obj(
      "jsonrpc" -> Json.fromString("2.0"),
      "id" -> Json.fromInt(id),
      "method" -> Json.fromString(method),
      "params" -> params
    )

    // Completes the promise from a JSON-RPC response: fails on "error",
    // otherwise yields "result" or the whole response
    def handleResponse(json: Json): Unit =
      // "error" is checked before "result", so a response carrying both fails.
      json.hcursor.get[Json]("error") match
        case Right(error) =>
          val message = error.hcursor
            .get[String]("message")
            .getOrElse("Unknown MCP error")
          // A missing or non-integer code is reported as -1.
          val code = error.hcursor.get[Int]("code").getOrElse(-1)
          promise.failure(new RuntimeException(s"MCP error [$code]: $message"))
        case Left(_) =>
          json.hcursor.get[Json]("result") match
            case Right(result) => promise.success(result)
            // With neither field present, the whole message is returned as the result.
            case Left(_)       => promise.success(json)

    try
      val requestBuilder = HttpRequest
        .newBuilder()
        .uri(URI.create(endpointUrl))
        .timeout(Duration.ofSeconds(30))
        .header("Content-Type", "application/json")
        // Streamable HTTP: server may respond with JSON or SSE stream
        .header("Accept", "application/json, text/event-stream")

      // Requests sent before any response has supplied a session id go out without this header.
      sessionId.foreach(id => requestBuilder.header("mcp-session-id", id))

      requestBuilder.POST(BodyPublishers.ofString(body.noSpaces))

      logger.debug(
        "MCP -> {} (session={})",
        method,
        sessionId.getOrElse("none")
      )

      client
        .sendAsync(requestBuilder.build(), BodyHandlers.ofString())
        .thenAccept: response =>
          // Extract session ID from response headers
          Option(
            response.headers().firstValue("mcp-session-id").orElse(null)
          ).foreach: sid =>
            // Only the first non-empty session id is kept. A different id sent later is ignored,
            // so the session never changes for the life of this client.
            if sid.nonEmpty && sessionId.isEmpty then
              sessionId = Some(sid)
              logger.debug("MCP session established: {}", sid)

          if response.statusCode() >= 200 && response.statusCode() < 300 then
            try
              // Try parsing as a single JSON-RPC response first
              val body = response.body()
              // A blank 2xx body counts as success with an empty object, not a parse failure.
              if body.isBlank then promise.success(Json.obj())
              else
                parse(body) match
                  case Right(json) =>
                    handleResponse(json)
                  // The SSE fallback runs only when the whole body fails to parse as one JSON
                  // document.
                  case Left(_) =>
                    // If not valid JSON, try parsing SSE data lines
                    val dataLines = body.linesIterator
                      .filter(_.startsWith("data:"))
                      .map(_.stripPrefix("data:").trim)
                      .filter(_.nonEmpty)
                      .toList
                    if dataLines.isEmpty then
                      promise.failure(
                        new RuntimeException(
                          s"MCP response is not valid JSON and contains no SSE data lines: ${body.take(200)}"
                        )
                      )
                    else
                      // Try each data line until one parses as a valid JSON-RPC response
                      val validResponse = dataLines
                        .flatMap(line => parse(line).toOption)
                        .find: json =>
                          // Lines without "result" or "error" are skipped. The first line that has
                          // either one completes the promise, and any later lines are ignored.
                          json.hcursor.get[Json]("result").isRight ||
                            json.hcursor.get[Json]("error").isRight
                      validResponse match
                        case Some(json) => handleResponse(json)
                        case None =>
                          promise.failure(
                            new RuntimeException(
                              s"MCP SSE response contained ${dataLines.size} data line(s) but none had a valid JSON-RPC response"
                            )
                          )
            catch case e: Exception => promise.failure(e)
          else
            // The full response body is put in the message here, while the non-JSON case above
            // keeps only its first 200 characters.
            promise.failure(
              new RuntimeException(
                s"MCP server returned HTTP ${response.statusCode()}: ${response.body()}"
              )
            )
        .exceptionally: e =>
          // exceptionally must return a value for the Void stage, hence null. This branch sees
          // failures from sendAsync itself, because errors raised while handling the body are
          // caught inside thenAccept.
          promise.failure(e)
          null
    catch case e: Exception => promise.failure(e)

    promise.future

  /** Sends a JSON-RPC notification to the MCP server (fire-and-forget). Per the
    * JSON-RPC spec, notifications have no "id" field and the server must not
    * send a response.
    */
  def sendNotification(
      method: String,
      params: Json
  ): Future[Unit] =
    val promise = Promise[Unit]()

    val body = Json.obj(
      "jsonrpc" -> Json.fromString("2.0"),
      "method" -> Json.fromString(method),
      "params" -> params
    )

    try
      val requestBuilder = HttpRequest
        .newBuilder()
        .uri(URI.create(endpointUrl))
        .timeout(Duration.ofSeconds(10))
        .header("Content-Type", "application/json")
        .header("Accept", "application/json, text/event-stream")
      // Sessions are optional: without one the notification goes out without this header.
      sessionId.foreach(sid => requestBuilder.header("mcp-session-id", sid))
      requestBuilder.POST(BodyPublishers.ofString(body.noSpaces))

      logger.debug("MCP ~> {} (notification, session={})", method, sessionId.getOrElse("none"))

      client
        .sendAsync(requestBuilder.build(), BodyHandlers.ofString())
        .thenAccept: response =>
          if response.statusCode() < 200 || response.statusCode() >= 300
          then
            logger.warn(
              "MCP notification {} returned HTTP {}",
              method,
              response.statusCode()
            )
          // Non-2xx statuses are only logged. The future fails only when sending itself fails.
          promise.success(())
        .exceptionally: e =>
          promise.failure(e)
          null
    catch case e: Exception => promise.failure(e)

    promise.future

  override def toString: String =
    s"McpClientImpl(${endpoint.id}, $endpointUrl, session=${sessionId
        .getOrElse("none")})"
