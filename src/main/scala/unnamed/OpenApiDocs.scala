package unnamed

import io.circe.Json
import io.circe.syntax.*
import OpenApiModels.*

/**
 * The builder the route files describe their endpoints with (schemas, parameters, responses,
 * operations and path items), and the assembled OpenAPI document served at /api/v1/docs.
 */
object OpenApiDocs:

  // ── Document ───────────────────────────────────────────────────────────

  /** The name of the bearer-token security scheme the operations refer to. */
  val bearerSchemeName: String = "bearerAuth"

  /** The whole OpenAPI 3 document for the given paths. */
  def document(paths: Map[String, PathItem]): Json =
    Json.obj(
      "openapi" -> Json.fromString("3.0.3"),
      "info" -> Json.obj(
        "title" -> Json.fromString("Hefty API"),
        "version" -> Json.fromString(BuildInfo.getVersion)
      ),
      "paths" -> Json.obj(paths.toList.sortBy(_._1).map((k, v) => k -> v.asJson)*),
      "components" -> Json.obj(
        "securitySchemes" -> Json.obj(
          bearerSchemeName -> Json.obj(
            "type" -> Json.fromString("http"),
            "scheme" -> Json.fromString("bearer")
          )
        )
      )
    )

  // ── Schemas ────────────────────────────────────────────────────────────

  val stringType: String = "string"
  val arrayType: String = "array"

  private def described(s: Schema, description: String): Schema =
    if description.isEmpty then s else s.copy(description = Some(description))

  def stringSchema(description: String = ""): Schema = described(Schema(`type` = Some("string")), description)
  def stringField(description: String = ""): Schema = stringSchema(description)
  def integerSchema(description: String = ""): Schema = described(Schema(`type` = Some("integer")), description)
  def integerField(description: String = ""): Schema = integerSchema(description)
  def intSchema(description: String = ""): Schema = described(Schema(`type` = Some("integer"), format = Some("int32")), description)
  def longSchema(description: String = ""): Schema = described(Schema(`type` = Some("integer"), format = Some("int64")), description)
  def boolSchema(description: String = ""): Schema = described(Schema(`type` = Some("boolean")), description)
  def booleanSchema(description: String = ""): Schema = boolSchema(description)

  /** An identifier in a path. */
  val idSchema: Schema = stringSchema()

  /** A user's public key. */
  val publicKeySchema: Schema = stringSchema("Public key")

  /** An object with the given properties; each one not marked optional is required. */
  def objectSchema(properties: (String, Schema)*): Schema =
    Schema(
      `type` = Some("object"),
      properties = if properties.isEmpty then None else Some(properties.toList),
      required = Some(properties.collect { case (name, s) if !s.optionalProperty => name }.toList)
    )

  def arraySchema(items: Schema): Schema = Schema(`type` = Some("array"), items = Some(items))
  def arrayOf(items: Schema): Schema = arraySchema(items)

  /** A schema of the given type holding items, e.g. collectionSchema(objectSchema(), arrayType). */
  def collectionSchema(items: Schema, tpe: String): Schema = Schema(`type` = Some(tpe), items = Some(items))

  /** A property schema of a plain type, e.g. propertySchema(stringType). */
  def propertySchema(tpe: String): Schema = Schema(`type` = Some(tpe))

  def enumSchema(values: String*): Schema = Schema(`type` = Some("string"), `enum` = Some(values.toList))

  /** A string-to-string map. */
  val stringMapSchema: Schema = Schema(`type` = Some("object"), additionalProperties = Some(stringSchema()))

  def stringListSchema(): Schema = arraySchema(stringSchema())

  /** `{"success": true}`. */
  val successSchema: Schema = objectSchema("success" -> boolSchema())

  /** `{"deleted": true}`. */
  val deletedSchema: Schema = objectSchema("deleted" -> boolSchema())

  /** An empty JSON object body. */
  val emptyResponse: Schema = objectSchema()

  /** An empty JSON array body. */
  val emptyList: Schema = arraySchema(objectSchema())

  /** The schema of an error body, `{"error": message}`. */
  val errorSchema: Schema = objectSchema("error" -> stringSchema())

  def nullable(s: Schema): Schema = s.copy(nullable = Some(true))
  def nullableSchema(s: Schema): Schema = nullable(s)

  /** Marks a property that may be left out of its object. */
  def optional(s: Schema): Schema = s.copy(optionalProperty = true)
  def optionalSchema(s: Schema): Schema = optional(s)

  /** A property is its schema. */
  def property(s: Schema): Schema = s
  def prop(s: Schema): Schema = s

  /** An object of update-channel flags, e.g. channelsOf("majorEnabled" -> enabled()). */
  def channelsOf(channels: (String, Schema)*): Schema = objectSchema(channels*)

  /** One on/off flag. */
  def enabled(): Schema = boolSchema()

  // ── Parameters ─────────────────────────────────────────────────────────

  def pathParam(name: String, description: String): Parameter =
    Parameter(name, "path", Some(description), required = true, Some(stringSchema()))

  def pathParam(name: String, description: String, schema: Schema): Parameter =
    Parameter(name, "path", Some(description), required = true, Some(schema))

  def pathParameter(name: String, description: String, schema: Schema): Parameter = pathParam(name, description, schema)

  def keyParameter(name: String, description: String): Parameter = pathParam(name, description)

  def queryParam(name: String, description: String, schema: Schema): Parameter =
    Parameter(name, "query", Some(description), required = false, Some(schema))

  def queryParameter(name: String, description: String, schema: Schema): Parameter = queryParam(name, description, schema)

  /** The Authorization header that carries the bearer token. */
  val authHeader: Parameter =
    Parameter("Authorization", "header", Some("Bearer session token"), required = true, Some(stringSchema()))

  val sessionHeaderParam: Parameter = authHeader
  val authorizationHeader: Parameter = authHeader
  val authHeaderParam: Parameter = authHeader
  val sessionParameter: Parameter = authHeader
  val sessionParam: Parameter = authHeader

  /** The Authorization header of an admin-only write. */
  val adminAuthHeader: Parameter =
    Parameter("Authorization", "header", Some("Bearer session token of an Admin or Owner"), required = true, Some(stringSchema()))

  /** The session token as a query parameter, for clients that cannot set headers (EventSource). */
  val tokenParameter: Parameter =
    Parameter("token", "query", Some("Session token, when no Authorization header is sent"), required = false, Some(stringSchema()))

  /** The SSE Last-Event-ID header a reconnecting client sends. */
  val lastEventIdParameter: Parameter =
    Parameter("Last-Event-ID", "header", Some("Id of the last event received, on reconnect"), required = false, Some(stringSchema()))

  /** The Content-Type header of a JSON request. */
  val jsonContent: Parameter =
    Parameter("Content-Type", "header", Some("application/json"), required = false, Some(stringSchema()))

  /** The index of an action within the activity. */
  val actionIndexParam: Parameter =
    Parameter("actionIndex", "query", Some("Index of the action within the activity"), required = false, Some(integerSchema()))

  // ── Security ───────────────────────────────────────────────────────────

  val securityRequirement: SecurityRequirement = Map(bearerSchemeName -> Nil)
  val bearerRequirement: SecurityRequirement = securityRequirement

  /** The security of an operation that needs a session. */
  val sec: List[SecurityRequirement] = List(securityRequirement)
  val securityRequirements: List[SecurityRequirement] = sec

  /** The security of a public operation. */
  val noSecurity: List[SecurityRequirement] = Nil

  // ── Tags ───────────────────────────────────────────────────────────────

  val pluginsTag: String = "Plugins"
  val platformTag: String = "Platform"
  val instrumentsTag: String = "Instruments"
  val accountTag: String = "Account"
  val agentTag: String = "Agent"
  val systemTag: String = "System"
  val adminTag: String = "Admin"
  val bridgesTag: String = "Bridges"
  val activitiesTag: String = "Activities"
  val conversationTag: String = "Conversations"
  val knowledgeTag: String = "Knowledge"
  val personaTag: String = "Personas"
  val secretsTag: String = "Secrets"
  val chatTag: String = "Chat"
  val logsTag: String = "Logs"
  val authTag: String = "Auth"
  val feedbackTag: String = "Feedback"

  // ── Request bodies ─────────────────────────────────────────────────────

  def jsonBody(schema: Schema): RequestBody = RequestBody(Map("application/json" -> ApiMediaType(Some(schema))))
  def requestBody(schema: Schema): RequestBody = jsonBody(schema)
  def requestSchema(schema: Schema): RequestBody = jsonBody(schema)
  def createRequestBody(schema: Schema): RequestBody = jsonBody(schema)
  def jsonRequestBody(schema: Schema = objectSchema()): RequestBody = jsonBody(schema)

  /** A JSON object body, where a response describes its content only loosely. */
  def jsonBody: Schema = objectSchema()

  /** The example request of POST /api/v1/chat. */
  val chatExample: Option[Json] = Some(Json.obj("message" -> Json.fromString("Hello")))

  // ── Responses ──────────────────────────────────────────────────────────

  def jsonResponse(description: String, schema: Schema): ApiResponse =
    ApiResponse(description, Map("application/json" -> ApiMediaType(Some(schema))))

  def htmlResponse(description: String, schema: Schema): ApiResponse =
    ApiResponse(description, Map("text/html" -> ApiMediaType(Some(schema))))

  def errorApiResponse(description: String): ApiResponse = jsonResponse(description, errorSchema)

  val badRequestResponse: ApiResponse = errorApiResponse("Invalid request")
  val unauthorizedResponse: ApiResponse = errorApiResponse("Missing or invalid session")
  val unauthorizedDoc: ApiResponse = unauthorizedResponse
  val forbiddenResponse: ApiResponse = errorApiResponse("Access denied")
  val forbiddenDoc: ApiResponse = forbiddenResponse
  val notFoundResponse: ApiResponse = errorApiResponse("Not found")
  val notFound: ApiResponse = notFoundResponse
  val notFoundApiResponse: ApiResponse = notFoundResponse
  val internalErrorResponse: ApiResponse = errorApiResponse("Internal server error")
  val badGateway: ApiResponse = errorApiResponse("Upstream service error")
  val serviceUnavailableResponse: ApiResponse = errorApiResponse("Service unavailable")
  val alreadyExistsResponse: ApiResponse = errorApiResponse("Already exists")

  def conflictResponse: ApiResponse = errorApiResponse("Conflict")
  def conflictResponse(description: String): ApiResponse = errorApiResponse(description)
  def conflictDoc(description: String): ApiResponse = errorApiResponse(description)
  val conflictApiResponse: ApiResponse = conflictResponse

  def serviceUnavailable: ApiResponse = serviceUnavailableResponse
  def serviceUnavailable(description: String): ApiResponse = errorApiResponse(description)

  /** The error responses of an authenticated operation: 400, 401, 404 and 500. */
  val errorResponses: Map[String, ApiResponse] = Map(
    "400" -> badRequestResponse,
    "401" -> unauthorizedResponse,
    "404" -> notFoundResponse,
    "500" -> internalErrorResponse
  )

  /** 401 and 403. */
  val authErrorResponses: Map[String, ApiResponse] = Map("401" -> unauthorizedResponse, "403" -> forbiddenResponse)

  val unauthorizedResponses: Map[String, ApiResponse] = Map("401" -> unauthorizedResponse)

  /** 200 with the given JSON body, and the error responses (400, 401, 404, 500). */
  def jsonResponses(successDescription: String, successSchema: Schema): Map[String, ApiResponse] =
    errorResponses + ("200" -> jsonResponse(successDescription, successSchema))

  def responses(successDescription: String, successSchema: Schema): Map[String, ApiResponse] =
    jsonResponses(successDescription, successSchema)
  def okResponses(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def okResponse(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def response(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def successResponse(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def successResponses(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def standardResponses(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)

  /** 200 with `{"success": true}`, and the error responses. */
  def standardResponses: Map[String, ApiResponse] = jsonResponses("Success", successSchema)
  val standardApiResponses: Map[String, ApiResponse] = standardResponses
  val defaultResponses: Map[String, ApiResponse] = jsonResponses("Success", objectSchema())

  /** 201 for a created resource, and the error responses. */
  val createResponses: Map[String, ApiResponse] = errorResponses + ("201" -> jsonResponse("Created", objectSchema()))

  /** 201 with the new activity, for a resubmitted prompt. */
  val resubmitResponses: Map[String, ApiResponse] = Map("201" -> jsonResponse("Activity resubmitted", objectSchema()))

  /** 204 for a deletion, and the error responses. */
  val deleteResponses: Map[String, ApiResponse] = errorResponses + ("204" -> ApiResponse("Deleted"))

  val noContentResponses: Map[String, ApiResponse] = errorResponses + ("204" -> ApiResponse("No content"))

  // ── Operations ─────────────────────────────────────────────────────────

  /** One operation; an example is set on the request body's content. */
  def operation(
      summary: String,
      tags: List[String] = Nil,
      responses: Map[String, ApiResponse] = Map.empty,
      parameters: List[Parameter] = Nil,
      security: List[SecurityRequirement] = Nil,
      description: String = "",
      example: Option[Json] = None,
      requestBody: Option[RequestBody] = None,
      operationId: String = ""
  ): Operation =
    Operation(
      summary = summary,
      description = Option(description).filter(_.nonEmpty),
      operationId = Option(operationId).filter(_.nonEmpty),
      tags = tags,
      parameters = parameters,
      requestBody = requestBody.map(b =>
        example.fold(b)(ex => b.copy(content = b.content.map((k, m) => k -> m.copy(example = Some(ex)))))
      ),
      responses = responses,
      security = security
    )

  // ── Path items ─────────────────────────────────────────────────────────

  /** A path with the given operations; unset ones are left out. */
  def pathItem(
      get: Operation = null,
      post: Operation = null,
      put: Operation = null,
      delete: Operation = null
  ): PathItem =
    PathItem(get = Option(get), post = Option(post), put = Option(put), delete = Option(delete))

  def pathItemDelete(delete: Operation): PathItem = PathItem(delete = Some(delete))
  def getPath(op: Operation): PathItem = PathItem(get = Some(op))
  def getEndpoint(op: Operation): PathItem = getPath(op)
  def jsonGet(op: Operation): PathItem = getPath(op)
  def postPath(op: Operation): PathItem = PathItem(post = Some(op))
  def jsonPost(op: Operation): PathItem = postPath(op)
  def putPath(op: Operation): PathItem = PathItem(put = Some(op))
  def putOnly(op: Operation): PathItem = putPath(op)
  def deletePath(op: Operation): PathItem = PathItem(delete = Some(op))
  def getPutPath(get: Operation, put: Operation): PathItem = PathItem(get = Some(get), put = Some(put))
  def getDeletePath(get: Operation, delete: Operation): PathItem = PathItem(get = Some(get), delete = Some(delete))
  def getPatchDelete(get: Operation, patch: Operation, delete: Operation): PathItem =
    PathItem(get = Some(get), patch = Some(patch), delete = Some(delete))
  def getAndPut(get: Operation, put: Operation): PathItem = getPutPath(get, put)
  def getAndPost(get: Operation, post: Operation): PathItem = PathItem(get = Some(get), post = Some(post))
  def getAndDelete(get: Operation, delete: Operation): PathItem = getDeletePath(get, delete)
  def getOnly(op: Operation): PathItem = getPath(op)
  def postOnly(op: Operation): PathItem = postPath(op)
  def getItem(op: Operation): PathItem = getPath(op)
  def postItem(op: Operation): PathItem = postPath(op)
  def deleteItem(op: Operation): PathItem = deletePath(op)
  def getPutItem(get: Operation, put: Operation): PathItem = getPutPath(get, put)
