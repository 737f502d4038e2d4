/*
 * Provides an HTTP client instrument that routes on the "mode" argument: "read" goes to
 * fetchContent and any other value goes to performRequest. Both paths turn the JSON input into a
 * method, headers and an optional body, then hand them to followRedirects. That method opens one
 * connection per hop and returns either an error message or the final connection whose status is
 * not a redirect. The caller reads that connection's body, disconnects it, and wraps the text in
 * an InstrumentResult, where a status of 400 or above becomes an Error result carrying a one-line
 * body excerpt. Exceptions thrown inside either path's try become HTTP_ERROR results instead of
 * failed futures.
 */
package unnamed

import io.circe.Json
import java.net.{HttpURLConnection, URI}

import hefty.core.instrument.{AccessMode, Instrument, InstrumentCategory, InstrumentError, InstrumentHealth, InstrumentHelpers, InstrumentMetadata, InstrumentOrigin, InstrumentResult, InstrumentResultStatus, InvocationContext, Platform, RiskLevel}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Makes HTTP/API requests with custom methods, headers and bodies,
 * or fetches content with size-limited reading in 'read' mode.
 */
object WebAssist extends Instrument {
  /**
   * With a budget of 5, the first request and up to five redirect hops are followed; a sixth
   * redirect response gives the "too many redirects" error.
   */
  private val MaxRedirects = 5
  /**
   * Longer excerpts are cut to this many characters and a marker is appended.
   */
  private val BodyExcerptMaxChars = 200

  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = "web_assist",
    category = InstrumentCategory.Network,
    description = "Make HTTP/API requests. Supports all methods (GET, POST, PUT, DELETE, PATCH), custom headers, and request bodies. Returns structured status, body, and headers. Prefer this over run_command with curl. In 'read' mode (set `mode: \"read\"`), forces GET method, supports `maxBytes` truncation, and returns contentType/sizeBytes/truncated metadata. In default 'request' mode, supports all HTTP methods with custom headers and bodies.",
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = InstrumentHelpers.makeSchemaWithRequired(
      List("url"),
      "url" -> InstrumentHelpers.prop("string", "Request URL"),
      "method" -> InstrumentHelpers.prop("string", "HTTP method (GET, POST, etc.)"),
      "headers" -> Json.obj(
        "type" -> Json.fromString("object"),
        "description" -> Json.fromString("Request headers")
      ),
      "body" -> InstrumentHelpers.prop("string", "Request body"),
      "mode" -> InstrumentHelpers.enumProp(
        List("request", "read"),
        "Operation mode: 'request' (default) for full HTTP requests, 'read' for simplified content fetching with truncation support."
      ),
      "maxBytes" -> InstrumentHelpers.propWithDefault("integer", "Maximum response bytes to return in read mode (default 1048576 = 1 MB). Ignored in request mode.", Json.fromInt(1048576))
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "status" -> InstrumentHelpers.prop("integer", "HTTP status code"),
        "body" -> InstrumentHelpers.prop("string", "Response body"),
        "headers" -> Json.obj("type" -> Json.fromString("object")),
        "url" -> InstrumentHelpers.prop("string", "The fetched URL (read mode)"),
        "contentType" -> InstrumentHelpers.prop("string", "Content-Type of the response"),
        "sizeBytes" -> InstrumentHelpers.prop("integer", "Size of the content in bytes (read mode)"),
        "truncated" -> InstrumentHelpers.prop("boolean", "Whether content was truncated due to maxBytes limit (read mode)")
      )
    ),
    sideEffects = List("network"),
    defaultTimeoutMs = 60000L,
    maxTimeoutMs = 300000L,
    keywords = List("http", "api", "request", "fetch", "url", "web", "endpoint")
  )

  override val name: String = metadata.name

  override val origin: InstrumentOrigin = InstrumentOrigin.Internal

  override val riskLevel: RiskLevel = RiskLevel.fromSideEffects(metadata.sideEffects, metadata.category)

  /**
   * A missing url becomes an empty string, which read mode rejects as MISSING_URL and request mode
   * passes straight to followRedirects. Any mode other than exactly "read", including a misspelled
   * one, selects request mode.
   */
  override def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    Future {
      val url = json.hcursor.get[String]("url").getOrElse("")
      val mode = json.hcursor.get[String]("mode").getOrElse("request")

      if (mode == "read") {
        fetchContent(url, json, context)
      } else {
        performRequest(url, json, context)
      }
    }
  }

  /**
   * Follows redirects up to remainingRedirects times, preserving headers.
   */
  private def followRedirects(
    currentUrl: String,
    method: String,
    headers: Map[String, String],
    body: Option[String],
    context: InvocationContext,
    remainingRedirects: Int
  ): Either[String, HttpURLConnection] = {
    // Each hop gets a fresh connection, and automatic redirects are turned off so this method sees
    // every 3xx and applies its own rules for method, body and credential headers.
    val connection = InstrumentHelpers.openConnection(currentUrl, context)
    connection.setRequestMethod(method)
    connection.setConnectTimeout(10000)
    connection.setReadTimeout(30000)
    connection.setInstanceFollowRedirects(false)

    headers.foreach { case (name, value) =>
      connection.setRequestProperty(name, value)
    }

    // setDoOutput must come before getOutputStream, and the body is written before
    // getResponseCode, the call that completes the exchange and reads the status.
    body.foreach { payload =>
      connection.setDoOutput(true)
      val outputStream = connection.getOutputStream
      outputStream.write(payload.getBytes("UTF-8"))
      outputStream.close()
    }

    // This blocks until the status line arrives or a timeout fires: 10 s to connect, then 30 s for
    // each read.
    val statusCode = connection.getResponseCode

    statusCode match {
      // This case applies only while hop budget remains; with a budget of 0 the same statuses fall
      // through to the next case.
      case 301 | 302 | 303 | 307 | 308 if remainingRedirects > 0 =>
        val locationHeader = Option(connection.getHeaderField("Location"))
        connection.disconnect()
        locationHeader match {
          case Some(location) =>
            val redirectUrl = if (location.startsWith("http://") || location.startsWith("https://")) {
              location
            } else {
              val baseUri = URI.create(currentUrl)
              baseUri.resolve(location).toString
            }
            // Per HTTP spec: 307/308 preserve method and body; 301/302/303 convert to GET
            val preserveMethod = statusCode == 307 || statusCode == 308
            val redirectMethod = if (preserveMethod) method else "GET"
            val redirectBody = if (preserveMethod) body else None
            // Credentials go only to the host they were given for: a hop to another host drops them.
            val redirectHeaders =
              // Only hosts are compared, not scheme or port. Header names are lowercased before
              // matching, so "Authorization" and "Cookie" are dropped as well.
              if (URI.create(redirectUrl).getHost == URI.create(currentUrl).getHost) headers
              else headers.filterNot { case (name, _) => Set("authorization", "cookie", "proxy-authorization").contains(name.toLowerCase) }
            // Recursion depth is bounded by the budget, which drops by one per hop.
            followRedirects(redirectUrl, redirectMethod, redirectHeaders, redirectBody, context, remainingRedirects - 1)
          case None =>
            Left(s"HTTP $statusCode redirect without Location header")
        }
      // A redirect arrived after the budget was spent; its connection is closed here because
      // nothing is returned to the caller.
      case 301 | 302 | 303 | 307 | 308 =>
        connection.disconnect()
        Left(s"HTTP $statusCode: too many redirects (exceeded limit of $MaxRedirects)")
      // Every other status, including 304 and errors, returns the connection still open, so the
      // caller must disconnect it.
      case _ =>
        Right(connection)
    }
  }

  /**
   * Runs of whitespace collapse to single spaces and the result is trimmed. A 250-character line
   * keeps its first 200 characters plus the marker, and a whitespace-only body yields "", which
   * callers use to leave the body out of messages.
   */
  private def excerpt(raw: String): String = {
    val singleLine = raw.replaceAll("\\s+", " ").trim
    if (singleLine.length <= BodyExcerptMaxChars) singleLine
    else singleLine.take(BodyExcerptMaxChars) + "…[truncated]"
  }

  private def fetchContent(url: String, json: Json, context: InvocationContext): InstrumentResult = {
    // A missing or non-integer maxBytes uses 1 MB. With zero or a negative value the read loop
    // never runs, so content is empty and truncated is false.
    val maxBytes = json.hcursor.get[Int]("maxBytes").getOrElse(1048576)

    if (url.isEmpty) {
      return InstrumentHelpers.error("MISSING_URL", "Parameter 'url' is required")
    }

    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      return InstrumentHelpers.error("INVALID_URL", s"URL must start with http:// or https://, got: $url")
    }

    try {
      // Header values that are not JSON strings become empty strings, and a headers value that is
      // not an object yields no headers.
      val headers = json.hcursor.downField("headers").focus
        .flatMap(_.asObject)
        .map(_.toMap.view.mapValues(_.asString.getOrElse("")).toMap)
        .getOrElse(Map.empty[String, String])

      // Read mode always sends GET with no body, so every redirect hop also stays GET.
      followRedirects(url, "GET", headers, None, context, MaxRedirects) match {
        case Left(errorMessage) =>
          InstrumentHelpers.error("HTTP_ERROR", errorMessage)
        case Right(conn) =>
          try {
            val statusCode = conn.getResponseCode
            val contentType = Option(conn.getContentType).getOrElse("unknown")

            // An error answer without a body has no error stream; it reads as empty.
            val inputStream = if (statusCode >= 400) Option(conn.getErrorStream).getOrElse(java.io.InputStream.nullInputStream()) else conn.getInputStream

            val (content, sizeBytes, truncated) = try {
              val chunk = new Array[Byte](8192)
              val buffer = new java.io.ByteArrayOutputStream()
              var totalRead = 0
              var wasTruncated = false

              var read = inputStream.read(chunk)
              // Trace with maxBytes 10000 and 8192-byte reads: the first chunk writes 8192; the
              // second writes only 1808, which reaches the limit and sets the flag. A body of
              // exactly maxBytes also reports truncated, because the flag is set on reaching the
              // limit without probing for more data.
              while (read != -1 && totalRead < maxBytes) {
                val toWrite = math.min(read, maxBytes - totalRead)
                buffer.write(chunk, 0, toWrite)
                totalRead += toWrite
                if (totalRead < maxBytes) {
                  read = inputStream.read(chunk)
                } else {
                  wasTruncated = true
                }
              }

              // Cutting at a byte limit can split a multi-byte UTF-8 character, and the String
              // constructor replaces such a fragment with a replacement character.
              val bytes = buffer.toByteArray
              (new String(bytes, "UTF-8"), bytes.length, wasTruncated)
            } finally {
              inputStream.close()
            }

            // The summary ends up only in the error result's stderr; successful reads return an
            // empty stderr.
            val summary = s"HTTP $statusCode | Content-Type: $contentType | Size: $sizeBytes bytes${if (truncated) " [truncated]" else ""}"
            // For error statuses the full content stays in stdout, while stderr carries the
            // summary plus the excerpt.
            if (statusCode >= 400) {
              val bodyExcerpt = excerpt(content)
              val errMessage =
                if (bodyExcerpt.isEmpty) s"HTTP $statusCode"
                else s"HTTP $statusCode: $bodyExcerpt"
              val errorSummary =
                if (bodyExcerpt.isEmpty) summary
                else s"$summary | Body: $bodyExcerpt"
              InstrumentResult.stdio(
                stdout = content,
                stderr = errorSummary,
                status = InstrumentResultStatus.Error,
                error = Some(InstrumentError("HTTP_ERROR", errMessage, None))
              )
            } else {
              InstrumentResult.stdio(
                stdout = content,
                stderr = ""
              )
            }
          } finally {
            conn.disconnect()
          }
      }
    } catch {
      case e: Exception =>
        InstrumentHelpers.error("HTTP_ERROR", e.getMessage)
    }
  }

  private def performRequest(url: String, json: Json, context: InvocationContext): InstrumentResult = {
    // The method string is passed to setRequestMethod unchanged, so its case and spelling matter.
    val method = json.hcursor.get[String]("method").getOrElse("GET")
    val headers = json.hcursor.downField("headers").focus
      .flatMap(_.asObject)
      .map(_.toMap.view.mapValues(_.asString.getOrElse("")).toMap)
      .getOrElse(Map.empty[String, String])
    // A body is present only when the field is a string; its presence makes followRedirects open
    // an output stream.
    val body = json.hcursor.get[String]("body").toOption

    try {
      followRedirects(url, method, headers, body, context, MaxRedirects) match {
        case Left(errorMessage) =>
          InstrumentHelpers.error("HTTP_ERROR", errorMessage)
        case Right(conn) =>
          try {
            val statusCode = conn.getResponseCode

            val responseBody = try {
              // There is no size limit here, unlike read mode. The stream is decoded with Scala's
              // default codec, and any failure while opening, reading or decoding it gives an
              // empty body.
              val inputStream = if (statusCode >= 400) conn.getErrorStream else conn.getInputStream
              scala.io.Source.fromInputStream(inputStream).mkString
            } catch {
              case _: Exception => ""
            }

            // Unlike read mode, stderr carries only the status and excerpt, with no content-type
            // or size summary.
            if (statusCode >= 400) {
              val bodyExcerpt = excerpt(responseBody)
              val errMessage =
                if (bodyExcerpt.isEmpty) s"HTTP $statusCode"
                else s"HTTP $statusCode: $bodyExcerpt"
              InstrumentResult.stdio(
                stdout = responseBody,
                stderr = errMessage,
                status = InstrumentResultStatus.Error,
                error = Some(InstrumentError("HTTP_ERROR", errMessage, None))
              )
            } else {
              InstrumentResult.stdio(
                stdout = responseBody,
                stderr = ""
              )
            }
          } finally {
            // Disconnecting in finally releases the final connection even when building the result
            // throws.
            conn.disconnect()
          }
      }
    } catch {
      // This catches failures from opening, writing or awaiting the response, reporting the
      // exception's message as an HTTP_ERROR result.
      case e: Exception =>
        InstrumentHelpers.error("HTTP_ERROR", e.getMessage)
    }
  }

  /**
   * Always reports Healthy without making any network call.
   */
  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)
}
