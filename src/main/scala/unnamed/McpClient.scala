package unnamed

import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

/** A connection to one MCP server: lists its tools and calls them. */
trait McpClient:
  /** The tools the server offers. */
  def listEndpoints()(using context: ExecutionContext): Future[List[McpTool]]

  /** Calls a tool with JSON arguments and returns its result. */
  def request(name: String, arguments: Json)(using context: ExecutionContext): Future[Json]

  /** Checks that the server still answers. */
  def refresh()(using ExecutionContext): Future[Unit]

  /** Releases the connection. */
  def close(): Unit
