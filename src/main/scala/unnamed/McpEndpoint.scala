/*
 * Models a configured MCP client endpoint and turns loose JSON config into one. The parse method
 * picks the URL from 'url', then 'endpointUrl', then the decoded transport's endpoint. It wraps a
 * bare URL in an Http transport and derives a slug for a missing id or name. A bad 'transport' or
 * 'credentials' field gives a Left message. A separate normalizer canonicalises URLs with explicit
 * default ports.
 */
package unnamed

import java.net.URI
import scala.util.Try
import io.circe.*

import unnamed.McpCredentials.given

case class McpEndpoint(id: String, name: String, url: String, transport: McpTransport, credentials: Option[McpCredentials])

object McpEndpoint:

  def normalizeEndpointUrl(s: String): String = Try:
    val uri = URI(s)
    val scheme = Option(uri.getScheme).getOrElse("").toLowerCase
    val host = Option(uri.getHost).getOrElse("").toLowerCase
    val port = if uri.getPort > 0 then uri.getPort
    else if scheme == "http" || scheme == "ws" then 80
    else if scheme == "https" || scheme == "wss" then 443
    else -1
    val portText = if port > 0 then s":$port" else ""
    val path = Option(uri.getPath).getOrElse("").stripSuffix("/")
    s"$scheme://$host$portText$path"
  .getOrElse(s.trim)

  def parse(json: Json): Either[String, McpEndpoint] =
    val cursor = json.hcursor
    val transportDecoded = cursor.get[Option[McpTransport]]("transport")
    val transportOpt = transportDecoded.toOption.flatten

    val urlOpt = cursor.get[String]("url").toOption.filter(_.trim.nonEmpty)
      .orElse(cursor.get[String]("endpointUrl").toOption.filter(_.trim.nonEmpty))
      .orElse(transportOpt.map(McpTransport.endpoint))

    urlOpt match
      // This guard comes first, so a malformed 'transport' fails even when 'url' is present.
      case _ if transportDecoded.isLeft =>
        Left(transportDecoded.fold(e => s"Invalid 'transport' in MCP client config: ${e.getMessage}", _ => ""))
      case None => Left("MCP client config requires a 'transport', 'url', or 'endpointUrl' field")
      case Some(rawUrl) =>
        val transport = transportOpt.getOrElse(McpTransport.Http(rawUrl))
        // The URL is re-read from the transport, so a decoded transport's endpoint wins over 'url'
        // and 'endpointUrl'.
        val url = McpTransport.endpoint(transport)
        // URLs without a host are used as they are
        val normalizedId = Try:
          val uri = URI(url)
          val scheme = Option(uri.getScheme).getOrElse("")
          val host = Option(uri.getHost).getOrElse("")
          val port = if uri.getPort > 0 then s":${uri.getPort}" else ""
          val path = Option(uri.getPath).getOrElse("").stripSuffix("/")
          if host.isEmpty then url
          else s"$scheme://$host$port$path"
        .getOrElse(url)
        // Default id and name are a slug of the endpoint URL
        val idSlug = normalizedId.replaceAll("[^A-Za-z0-9]+", "_").stripPrefix("_").stripSuffix("_").toLowerCase
        val defaultSlug = if idSlug.isEmpty then "mcp_endpoint" else idSlug
        val id = cursor.get[String]("id").toOption.map(_.trim).filter(_.nonEmpty).getOrElse(defaultSlug)
        val name = cursor.get[String]("name").toOption.map(_.trim).filter(_.nonEmpty).getOrElse(defaultSlug)
        // Credentials that are present but fail to decode are reported as an error.
        val credentials = cursor.get[Option[McpCredentials]]("credentials")
        // A missing or null field gives None.
        credentials.left.map(e => s"Invalid 'credentials' in MCP client config: ${e.getMessage}")
          .map(c => McpEndpoint(id, name, url, transport, c))

  given Encoder[McpEndpoint] = Encoder.AsObject.derived
  given Decoder[McpEndpoint] = Decoder.derived
