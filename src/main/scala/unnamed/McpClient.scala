package unnamed

import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

/** A connection to one MCP server: lists its tools and calls them. */
trait McpClient {
  def request(toolName: String, body: Json)(implicit ec: ExecutionContext): Future[Json]
  def listTools()(implicit ec: ExecutionContext): Future[List[McpTool]]
  def refresh()(implicit ec: ExecutionContext): Future[Unit]
  /**
   * Unlike the other members, close is synchronous and takes no ExecutionContext.
   */
  def close(): Unit
}
