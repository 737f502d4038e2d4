/*
 * Represents the three ways of reaching an MCP server and converts them to and from JSON objects
 * tagged by a "type" field. The decoder reads that tag first to decide which fields to require,
 * and endpoint reduces any case to one address string.
 */
package unnamed

import io.circe.*

    /** Transport configuration for MCP servers. */
    enum McpTransport:
      case Stdio(command: String, args: List[String])
      case WebSocket(url: String)
      case Http(baseUrl: String)

    object McpTransport:
      /**
       * For Stdio only the command is returned and args are dropped, so two Stdio values that
       * differ only in args give the same endpoint.
       */
      def endpoint(transport: McpTransport): String =
        transport match
          case McpTransport.Http(baseUrl)      => baseUrl
          case McpTransport.WebSocket(url)     => url
          case McpTransport.Stdio(command, _)  => command

      given Encoder[McpTransport] = Encoder.instance {
        case McpTransport.Stdio(command, args) =>
          Json.obj(
            "type"    -> Json.fromString("stdio"),
            "command" -> Json.fromString(command),
            "args"    -> Json.arr(args.map(Json.fromString) *)
          )
        case McpTransport.WebSocket(url) =>
          Json.obj(
            "type" -> Json.fromString("websocket"),
            "url"  -> Json.fromString(url)
          )
        case McpTransport.Http(baseUrl) =>
          Json.obj(
            "type"    -> Json.fromString("http"),
            "baseUrl" -> Json.fromString(baseUrl)
          )
      }

      given Decoder[McpTransport] = Decoder.instance { cursor =>
        cursor.get[String]("type").flatMap {
          case "stdio"     =>
            for
              command <- cursor.get[String]("command")
              // A missing "args" field decodes as an empty list, so {"type":"stdio","command":"x"}
              // yields Stdio("x", Nil).
              args    <- cursor.getOrElse[List[String]]("args")(List.empty)
            yield McpTransport.Stdio(command, args)
          case "websocket" => cursor.get[String]("url").map(McpTransport.WebSocket(_))
          case "http"      => cursor.get[String]("baseUrl").map(McpTransport.Http(_))
          // Tags are matched case-sensitively, so a "type" of "HTTP" fails here and the failure
          // carries the cursor's history.
          case other       => Left(DecodingFailure(s"Unknown MCP transport: $other", cursor.history))
        }
      }
