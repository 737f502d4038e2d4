package unnamed

import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

trait HttpClient3 {
  def request(toolName: String, body: Json)(implicit ec: ExecutionContext): Future[Json]
  def listEndpoints()(implicit ec: ExecutionContext): Future[List[McpTool]]
  def refresh()(implicit ec: ExecutionContext): Future[Unit]
  /**
   * Unlike the other members, close is synchronous and takes no ExecutionContext.
   */
  def close(): Unit
}
