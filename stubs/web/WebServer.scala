package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.time.{ZoneOffset, ZonedDateTime}
import java.time.format.DateTimeFormatter
import java.util.concurrent.{Executors, ThreadFactory}
import scala.jdk.CollectionConverters.*

/** STAND-IN for the outside web the agent's instruments reach: RSS feeds (RssFeedInstrument),
  * web pages (WebAssist) and HTTP APIs (ApiEndpointInstrument).
  *
  * Every answer is built from the request:
  *   - GET /feeds/<name>.xml?items=N: an RSS 2.0 feed titled after <name> with N items (default
  *     3), newest first, each linking to a page below.
  *   - GET /pages/<name>.html: an HTML page whose title and text name <name>.
  *   - any method on /api/...: a JSON echo of the method, path, query, headers and body.
  *   - GET /status/<code>: an empty answer with that status; GET /redirect?to=<path>: a 302.
  *   - GET /files/...: files under `-Dstubs.web.root` (when set), for fixed fixtures.
  *
  * Start it with `main` (port from the first argument or `-Dstubs.web.port`, default 8089) or
  * in-process with [[WebServer.start]].
  */
final class WebServer private (server: HttpServer, val host: String):

  def port: Int = server.getAddress.getPort

  def baseUrl: String = s"http://$host:$port"

  def stop(): Unit = server.stop(0)

object WebServer:

  def main(args: Array[String]): Unit =
    val port = args.headOption.map(_.toInt).getOrElse(Integer.getInteger("stubs.web.port", 8089).intValue)
    val server = start(port)
    println(s"Stand-in web server (feeds, pages, API echo) listening on ${server.baseUrl}")
    Thread.currentThread().join()

  /** Starts a server; port 0 picks a free one (read it back from `port`). */
  def start(port: Int = 0, host: String = System.getProperty("stubs.host", "127.0.0.1")): WebServer =
    val server = HttpServer.create(new InetSocketAddress(host, port), 0)
    val root = Option(System.getProperty("stubs.web.root")).filter(_.nonEmpty).map(Paths.get(_).toAbsolutePath.normalize)
    server.createContext("/", exchange => handle(exchange, s"http://$host:${server.getAddress.getPort}", root))
    server.setExecutor(Executors.newCachedThreadPool(daemonThreads))
    server.start()
    new WebServer(server, host)

  private val daemonThreads: ThreadFactory = r =>
    val t = new Thread(r, "stub-web-server")
    t.setDaemon(true)
    t

  private val Feed = """/feeds/([^/]+)\.xml""".r
  private val Page = """/pages/([^/]+)\.html""".r
  private val Status = """/status/(\d{3})""".r

  private def handle(ex: HttpExchange, base: String, root: Option[Path]): Unit =
    // A second request on a kept-alive connection went unanswered, so each answer closes its
    // connection and clients open a new one.
    ex.getResponseHeaders.set("Connection", "close")
    try
      val path = ex.getRequestURI.getPath
      val query = queryOf(ex.getRequestURI.getRawQuery)
      (ex.getRequestMethod.toUpperCase, path) match
        case ("GET", Feed(name))   => send(ex, 200, "application/rss+xml; charset=utf-8", feed(base, name, query.get("items").flatMap(_.toIntOption).getOrElse(3)))
        case ("GET", Page(name))   => send(ex, 200, "text/html; charset=utf-8", page(base, name))
        case ("GET", Status(code)) => send(ex, code.toInt, "text/plain", "")
        case ("GET", "/redirect")  =>
          ex.getResponseHeaders.set("Location", query.getOrElse("to", "/"))
          send(ex, 302, "text/plain", "")
        case (_, p) if p.startsWith("/api/") => send(ex, 200, "application/json", echo(ex, query).noSpaces)
        case ("GET", p) if p.startsWith("/files/") && root.isDefined =>
          val file = root.get.resolve(p.stripPrefix("/files/")).normalize
          if file.startsWith(root.get) && Files.isRegularFile(file) then
            val bytes = Files.readAllBytes(file)
            ex.getResponseHeaders.set("Content-Type", Option(Files.probeContentType(file)).getOrElse("application/octet-stream"))
            ex.sendResponseHeaders(200, bytes.length.toLong)
            ex.getResponseBody.write(bytes)
          else send(ex, 404, "text/plain", s"no such file: $p")
        case (m, p) => send(ex, 404, "text/plain", s"no such resource: $m $p")
    catch case e: Exception => try send(ex, 500, "text/plain", String.valueOf(e.getMessage)) catch case _: Exception => ()
    finally ex.close()

  private def queryOf(raw: String): Map[String, String] =
    Option(raw).filter(_.nonEmpty).toList.flatMap(_.split("&")).map { kv =>
      val parts = kv.split("=", 2)
      URLDecoder.decode(parts(0), StandardCharsets.UTF_8) -> URLDecoder.decode(parts.lift(1).getOrElse(""), StandardCharsets.UTF_8)
    }.toMap

  private def escape(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  private def titleOf(name: String): String = name.split("[-_]+").filter(_.nonEmpty).map(_.capitalize).mkString(" ")

  /** An RSS 2.0 feed of `items` entries about `name`, one hour apart, newest first. */
  private def feed(base: String, name: String, items: Int): String =
    val now = ZonedDateTime.now(ZoneOffset.UTC).withNano(0)
    val title = titleOf(name)
    val entries = (1 to math.max(0, items)).map { i =>
      val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(now.minusHours(i - 1L))
      s"""    <item>
         |      <title>${escape(s"$title item $i")}</title>
         |      <link>$base/pages/${escape(s"$name-$i")}.html</link>
         |      <guid>$base/pages/${escape(s"$name-$i")}.html</guid>
         |      <description>${escape(s"Item $i of the $title feed.")}</description>
         |      <pubDate>$date</pubDate>
         |    </item>""".stripMargin
    }
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<rss version="2.0">
       |  <channel>
       |    <title>${escape(title)}</title>
       |    <link>$base/feeds/${escape(name)}.xml</link>
       |    <description>${escape(s"Stand-in feed about $title")}</description>
       |${entries.mkString("\n")}
       |  </channel>
       |</rss>
       |""".stripMargin

  /** An HTML page about `name`, with a link to the feed of the same name. */
  private def page(base: String, name: String): String =
    val title = titleOf(name)
    s"""<!DOCTYPE html>
       |<html lang="en">
       |<head><meta charset="utf-8"><title>${escape(title)}</title></head>
       |<body>
       |  <h1>${escape(title)}</h1>
       |  <p>This page is about ${escape(title)}. It has ${title.split(" ").length} word(s) in its name.</p>
       |  <p><a href="$base/feeds/${escape(name)}.xml">Feed about ${escape(title)}</a></p>
       |</body>
       |</html>
       |""".stripMargin

  /** The request as JSON: method, path, query, headers (lower-case names) and body. */
  private def echo(ex: HttpExchange, query: Map[String, String]): Json =
    val raw = new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    val headers = ex.getRequestHeaders.asScala.toList.sortBy(_._1.toLowerCase).map { case (k, v) =>
      k.toLowerCase -> Json.fromString(v.asScala.mkString(", "))
    }
    Json.obj(
      "method" -> Json.fromString(ex.getRequestMethod.toUpperCase),
      "path" -> Json.fromString(ex.getRequestURI.getPath),
      "query" -> Json.obj(query.toList.sortBy(_._1).map { case (k, v) => k -> Json.fromString(v) }*),
      "headers" -> Json.obj(headers*),
      "body" -> (if raw.isEmpty then Json.Null else parse(raw).getOrElse(Json.fromString(raw)))
    )

  private def send(ex: HttpExchange, status: Int, contentType: String, body: String): Unit =
    val bytes = body.getBytes(StandardCharsets.UTF_8)
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(status, if bytes.isEmpty then -1 else bytes.length.toLong)
    if bytes.nonEmpty then ex.getResponseBody.write(bytes)
