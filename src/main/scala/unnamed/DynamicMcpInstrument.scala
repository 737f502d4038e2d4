/*
 * Wraps a single tool from a remote MCP endpoint as an Instrument and forwards each invocation
 * through the given McpClient. Name, origin and metadata are computed once at construction and
 * then logged at debug level. invoke times the client request and turns both success and failure
 * into an InstrumentResult, so client errors do not surface as a failed Future. healthCheck
 * reports health based on whether a client refresh succeeds.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.Instrument
import hefty.core.instrument.InstrumentHelpers.errorTimed
import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

class DynamicMcpInstrument(
  val connectionId: String,
  private val endpoint: McpEndpoint,
  val tool: McpTool,
  private val mcpClient: McpClient
) extends LazyLogging with Instrument {
  import hefty.core.instrument.*

  /**
   * Built by InstrumentNaming, so connection "a1" and tool "search" give "mcp_a1_search".
   */
  override val name: String = InstrumentNaming.qualifiedName(connectionId, tool.name)

  override val origin: InstrumentOrigin =
    InstrumentOrigin.Dynamic(DynamicSource.McpClient(endpoint.url, connectionId))

  override val riskLevel: RiskLevel = RiskLevel.NetworkWrite

  /**
   * When the tool has no description, describeTool supplies one, e.g. "MCP tool: search".
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.Network,
    description = tool.description.getOrElse(DynamicMcpInstrument.describeTool(tool)),
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = tool.inputSchema,
    outputSchema = Json.obj("type" -> Json.fromString("object")),
    sideEffects = List("network"),
    defaultTimeoutMs = 120000L,
    maxTimeoutMs = 600000L,
    keywords = KeywordExtractor.mcpToolKeywords(endpoint, tool)
  )

  logger.debug(
    "Derived {} keywords for dynamic instrument '{}': {}",
    metadata.keywords.size, name, metadata.keywords.mkString(", ")
  )

  override def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val start = System.currentTimeMillis()
    mcpClient.request(tool.name, json).map { result =>
      val elapsed = System.currentTimeMillis() - start
      InstrumentResult.stdio(InstrumentHelpers.extractStdioFromJson(result), durationMs = elapsed)
    }.recover {
      // Any Throwable is turned into an MCP_FAILED result that still carries the elapsed time.
      case e: Throwable =>
        logger.warn("MCP tool {} failed: {}", tool.name, e.getMessage)
        errorTimed("MCP_FAILED", e.getMessage, System.currentTimeMillis() - start)
    }
  }

  /**
   * Healthy only if refresh succeeds; a failed refresh becomes Unavailable with its message.
   */
  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    mcpClient.refresh().map(_ => InstrumentHealth.Healthy).recover {
      case e: Throwable => InstrumentHealth.Unavailable(e.getMessage)
    }
}

object DynamicMcpInstrument {
  private def describeTool(tool: McpTool): String = s"MCP tool: ${tool.name}"
}
