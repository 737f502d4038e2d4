/*
 * Opens MCP clients for endpoints on a network transport and refuses Stdio transports with a
 * failed Future. For every other transport it builds an HTTP client with a 10-second connect
 * timeout. It then sends the initialize request followed by the initialized notification, and
 * returns the client only after both steps finish.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json

import java.net.http.HttpClient
import java.time.Duration
import scala.concurrent.{ExecutionContext, Future}

object McpClientFactory extends LazyLogging {

  def connect(endpoint: McpEndpoint)(implicit ec: ExecutionContext): Future[McpClient] =
    endpoint.transport match {
      case McpTransport.Stdio(_, _) =>
        Future.failed(new UnsupportedOperationException(
          "MCP Stdio transport is not supported for dynamic registration. Use HTTP or WebSocket transport."
        ))

      case _ =>
        // The catch only sees exceptions thrown while the client is being built; a failed request
        // Future passes through without being wrapped.
        try {
          val httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

          val mcpClient = new McpClientImpl(endpoint, httpClient)

          for {
            _ <- mcpClient.sendRequest("initialize", Json.obj(
              "protocolVersion" -> Json.fromString("2024-11-05"),
              "clientInfo" -> Json.obj(
                "name" -> Json.fromString("hefty"),
                "version" -> Json.fromString("1.0.0")
              ),
              "capabilities" -> Json.obj()
            ))
            // Because the for-comprehension chains the steps, this notification is sent only after
            // initialize succeeds.
            _ <- mcpClient.sendNotification("notifications/initialized", Json.obj())
          } yield {
            logger.info(
              "MCP client initialized for endpoint {} at {} (session={})",
              endpoint.id, endpoint.url, mcpClient.sessionId.getOrElse("?")
            )
            mcpClient
          }
        } catch {
          case e: Exception =>
            Future.failed(new RuntimeException(s"Failed to create MCP client: ${e.getMessage}", e))
        }
    }
}
