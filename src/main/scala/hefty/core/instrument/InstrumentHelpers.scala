package hefty.core.instrument

import io.circe.Json

import java.net.{HttpURLConnection, URI}

/** Shared building blocks for instruments: JSON schema pieces, error results and parameter reading. */
object InstrumentHelpers:

  /** An error result with no duration. */
  def error(code: String, message: String): InstrumentResult =
    errorTimed(code, message, 0L)

  /** An error result whose stderr and error both carry the message. */
  def errorTimed(code: String, message: String, durationMs: Long): InstrumentResult =
    InstrumentResult.stdio(
      stdout = "",
      stderr = message,
      status = InstrumentResultStatus.Error,
      error = Some(InstrumentError(code, message, None)),
      durationMs = durationMs
    )

  /** A schema property of the given JSON type. */
  def prop(jsonType: String, description: String): Json =
    Json.obj("type" -> Json.fromString(jsonType), "description" -> Json.fromString(description))

  /** A schema property with a default value. */
  def propWithDefault(jsonType: String, description: String, default: Json): Json =
    prop(jsonType, description).deepMerge(Json.obj("default" -> default))

  /** A string property restricted to the given values. */
  def enumProp(values: List[String], description: String): Json =
    prop("string", description).deepMerge(Json.obj("enum" -> Json.arr(values.map(Json.fromString)*)))

  /** An array property whose items have the given JSON type. */
  def arrayProp(itemType: String, description: String): Json =
    prop("array", description).deepMerge(Json.obj("items" -> Json.obj("type" -> Json.fromString(itemType))))

  /** An object schema with the given properties and none required. */
  def makeSchema(properties: (String, Json)*): Json =
    makeSchemaWithRequired(Nil, properties*)

  /** An object schema with the given properties and required names. */
  def makeSchemaWithRequired(required: List[String], properties: (String, Json)*): Json =
    Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(properties*),
      "required" -> Json.arr(required.map(Json.fromString)*)
    )

  /** Text for stdout from a JSON value: a string as it is, anything else as indented JSON. */
  def extractStdioFromJson(json: Json): String =
    json.asString.getOrElse(json.spaces2)

  /** A string parameter, or "" when it is missing or not a string. */
  def extractTextParam(json: Json, key: String): String =
    json.hcursor.get[String](key).getOrElse("")

  /**
   * Opens an HTTP connection for an instrument. The caller's user agent is sent, and calls to the
   * agent's own API carry the activity's agent token.
   */
  def openConnection(url: String, context: InvocationContext): HttpURLConnection =
    val target = URI.create(url)
    val connection = target.toURL.openConnection().asInstanceOf[HttpURLConnection]
    context.userAgent.foreach(connection.setRequestProperty("User-Agent", _))
    for
      base <- context.localApiBaseUrl
      token <- context.agentToken
      if url.startsWith(base) && sameOrigin(target, URI.create(base))
    do connection.setRequestProperty("Authorization", s"Bearer $token")
    connection

  /** True when both URIs name the same scheme, host and port. */
  private def sameOrigin(a: URI, b: URI): Boolean =
    a.getScheme != null && a.getScheme.equalsIgnoreCase(b.getScheme) &&
      a.getHost != null && a.getHost.equalsIgnoreCase(b.getHost) &&
      a.getPort == b.getPort
