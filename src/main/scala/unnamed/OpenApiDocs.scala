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
  def integerSchema(description: String = ""): Schema = described(Schema(`type` = Some("integer")), description)
  def intSchema(description: String = ""): Schema = described(Schema(`type` = Some("integer"), format = Some("int32")), description)
  def longSchema(description: String = ""): Schema = described(Schema(`type` = Some("integer"), format = Some("int64")), description)
  def boolSchema(description: String = ""): Schema = described(Schema(`type` = Some("boolean")), description)
  def booleanSchema(description: String = ""): Schema = boolSchema(description)

  /** An object with the given properties; each one not marked optional is required. */
  def objectSchema(properties: (String, Schema)*): Schema =
    Schema(
      `type` = Some("object"),
      properties = if properties.isEmpty then None else Some(properties.toList),
      required = Some(properties.collect { case (name, s) if !s.optionalProperty => name }.toList)
    )

  def arraySchema(items: Schema): Schema = Schema(`type` = Some("array"), items = Some(items))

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

  /** The schema of an error body, `{"error": message}`. */
  val errorSchema: Schema = objectSchema("error" -> stringSchema())

  def nullable(s: Schema): Schema = s.copy(nullable = Some(true))

  /** Marks a property that may be left out of its object. */
  def optional(s: Schema): Schema = s.copy(optionalProperty = true)

  /** A property is its schema. */
  def property(s: Schema): Schema = s

  // ── Parameters ─────────────────────────────────────────────────────────

  def pathParam(name: String, description: String): Parameter =
    Parameter(name, "path", Some(description), required = true, Some(stringSchema()))

  def pathParam(name: String, description: String, schema: Schema): Parameter =
    Parameter(name, "path", Some(description), required = true, Some(schema))

  def queryParam(name: String, description: String, schema: Schema): Parameter =
    Parameter(name, "query", Some(description), required = false, Some(schema))

  /** The Authorization header that carries the bearer token. */
  val authHeader: Parameter =
    Parameter("Authorization", "header", Some("Bearer session token"), required = true, Some(stringSchema()))

  val sessionHeaderParam: Parameter = authHeader
  val authorizationHeader: Parameter = authHeader

  // ── Security ───────────────────────────────────────────────────────────

  val securityRequirement: SecurityRequirement = Map(bearerSchemeName -> Nil)
  val bearerRequirement: SecurityRequirement = securityRequirement

  /** The security of an operation that needs a session. */
  val sec: List[SecurityRequirement] = List(securityRequirement)

  /** The security of a public operation. */
  val noSecurity: List[SecurityRequirement] = Nil

  // ── Tags ───────────────────────────────────────────────────────────────

  val apiTag: String = "Plugins"
  val platformTag: String = "Platform"
  val instrumentsTag: String = "Instruments"
  val accountTag: String = "Account"
  val agentTag: String = "Agent"
  val systemTag: String = "System"
  val bridgesParam: String = "Bridges"

  // ── Request bodies ─────────────────────────────────────────────────────

  def jsonBody(schema: Schema): RequestBody = RequestBody(Map("application/json" -> ApiMediaType(Some(schema))))
  def requestBody(schema: Schema): RequestBody = jsonBody(schema)
  def jsonRequestBody(schema: Schema = objectSchema()): RequestBody = jsonBody(schema)

  // ── Responses ──────────────────────────────────────────────────────────

  def jsonResponse(description: String, schema: Schema): ApiResponse =
    ApiResponse(description, Map("application/json" -> ApiMediaType(Some(schema))))

  def htmlResponse(description: String, schema: Schema): ApiResponse =
    ApiResponse(description, Map("text/html" -> ApiMediaType(Some(schema))))

  def errorResponse(description: String): ApiResponse = jsonResponse(description, errorSchema)

  val badRequestResponse: ApiResponse = errorResponse("Invalid request")
  val unauthorizedResponse: ApiResponse = errorResponse("Missing or invalid session")
  val forbiddenResponse: ApiResponse = errorResponse("Access denied")
  val notFoundResponse: ApiResponse = errorResponse("Not found")
  val conflictResponse: ApiResponse = errorResponse("Conflict")
  val internalErrorResponse: ApiResponse = errorResponse("Internal server error")
  val badGateway: ApiResponse = errorResponse("Upstream service error")
  val serviceUnavailable: ApiResponse = errorResponse("Service unavailable")
  val serviceUnavailableResponse: ApiResponse = serviceUnavailable

  /** The error responses every authenticated operation can give. */
  private val commonErrors: Map[String, ApiResponse] = Map(
    "400" -> badRequestResponse,
    "401" -> unauthorizedResponse,
    "404" -> notFoundResponse,
    "500" -> internalErrorResponse
  )

  /** 200 with the given JSON body, and the common errors (400, 401, 404, 500). */
  def jsonResponses(description: String, schema: Schema): Map[String, ApiResponse] =
    commonErrors + ("200" -> jsonResponse(description, schema))

  def responses(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def okResponses(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def response(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)
  def standardResponses(description: String, schema: Schema): Map[String, ApiResponse] = jsonResponses(description, schema)

  /** 200 with `{"success": true}`, and the common errors. */
  def standardResponses: Map[String, ApiResponse] = jsonResponses("Success", successSchema)

  /** 201 for a created resource, and the common errors. */
  val createResponses: Map[String, ApiResponse] = commonErrors + ("201" -> jsonResponse("Created", objectSchema()))

  /** 204 for a deletion, and the common errors. */
  val deleteResponses: Map[String, ApiResponse] = commonErrors + ("204" -> ApiResponse("Deleted"))

  val noContentResponses: Map[String, ApiResponse] = commonErrors + ("204" -> ApiResponse("No content"))

  // ── Operations ─────────────────────────────────────────────────────────

  def operation(
      summary: String,
      tags: List[String] = Nil,
      responses: Map[String, ApiResponse] = Map.empty,
      parameters: List[Parameter] = Nil,
      security: List[SecurityRequirement] = Nil,
      requestBody: Option[RequestBody] = None,
      description: String = "",
      operationId: String = ""
  ): Operation =
    Operation(
      summary = summary,
      description = Option(description).filter(_.nonEmpty),
      operationId = Option(operationId).filter(_.nonEmpty),
      tags = tags,
      parameters = parameters,
      requestBody = requestBody,
      responses = responses,
      security = security
    )

  // ── Path items ─────────────────────────────────────────────────────────

  def getPath(op: Operation): PathItem = PathItem(get = Some(op))
  def postPath(op: Operation): PathItem = PathItem(post = Some(op))
  def putPath(op: Operation): PathItem = PathItem(put = Some(op))
  def deletePath(op: Operation): PathItem = PathItem(delete = Some(op))
  def getPutPath(get: Operation, put: Operation): PathItem = PathItem(get = Some(get), put = Some(put))
  def getDeletePath(get: Operation, delete: Operation): PathItem = PathItem(get = Some(get), delete = Some(delete))
  def getAndPut(get: Operation, put: Operation): PathItem = getPutPath(get, put)
  def getAndPost(get: Operation, post: Operation): PathItem = PathItem(get = Some(get), post = Some(post))
  def getAndDelete(get: Operation, delete: Operation): PathItem = getDeletePath(get, delete)
  def getOnly(op: Operation): PathItem = getPath(op)
  def postOnly(op: Operation): PathItem = postPath(op)
  def get(op: Operation): PathItem = getPath(op)
  def post(op: Operation): PathItem = postPath(op)
  def getItem(op: Operation): PathItem = getPath(op)
  def postItem(op: Operation): PathItem = postPath(op)
  def deleteItem(op: Operation): PathItem = deletePath(op)
  def getPutItem(get: Operation, put: Operation): PathItem = getPutPath(get, put)
