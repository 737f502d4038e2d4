package hefty.core.instrument

import io.circe.{Encoder, Json}

/** The source a dynamic instrument was created from. */
enum DynamicSource:
  /** A prompt template, by config id. */
  case CustomPrompt(id: String)
  /** An HTTP API endpoint, by URL template. */
  case ApiEndpoint(urlTemplate: String)
  /** A tool of an MCP server, by server URL and endpoint id. */
  case McpClient(url: String, endpointId: String)
  /** An RSS/Atom feed, by feed URL. */
  case RssFeed(feedUrl: String)

/** Where an instrument comes from. */
enum InstrumentOrigin:
  /** Built into the agent. */
  case Internal
  /** Created at runtime from a user configuration. */
  case Dynamic(source: DynamicSource)
  /** A service offered by the remote platform, by service label. */
  case PlatformService(service: String)
  /** Loaded from an installed plugin JAR, by plugin id. */
  case Plugin(pluginId: String)

object InstrumentOrigin:
  /** Encodes as {"type": ..., plus the source's fields}. */
  given Encoder[InstrumentOrigin] = Encoder.instance {
    case Internal => Json.obj("type" -> Json.fromString("internal"))
    case Dynamic(source) =>
      val sourceFields = source match
        case DynamicSource.CustomPrompt(id) =>
          Json.obj("sourceType" -> Json.fromString("custom_prompt"), "id" -> Json.fromString(id))
        case DynamicSource.ApiEndpoint(url) =>
          Json.obj("sourceType" -> Json.fromString("api_endpoint"), "urlTemplate" -> Json.fromString(url))
        case DynamicSource.McpClient(url, endpointId) =>
          Json.obj(
            "sourceType" -> Json.fromString("mcp_client"),
            "url" -> Json.fromString(url),
            "endpointId" -> Json.fromString(endpointId)
          )
        case DynamicSource.RssFeed(url) =>
          Json.obj("sourceType" -> Json.fromString("rss_feed"), "feedUrl" -> Json.fromString(url))
      Json.obj("type" -> Json.fromString("dynamic")).deepMerge(sourceFields)
    case PlatformService(service) =>
      Json.obj("type" -> Json.fromString("platform_service"), "service" -> Json.fromString(service))
    case Plugin(pluginId) =>
      Json.obj("type" -> Json.fromString("plugin"), "pluginId" -> Json.fromString(pluginId))
  }
