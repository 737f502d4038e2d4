package unnamed

import io.circe.{Encoder, Json}
import io.circe.syntax.*

/**
 * The OpenAPI 3 document model that the route files describe their endpoints with. Each type
 * encodes to its OpenAPI JSON form; unset optional fields are left out.
 */
object OpenApiModels:

  /** A security requirement: scheme name to its scopes. */
  type SecurityRequirement = Map[String, List[String]]

  /**
   * A JSON schema. `optionalProperty` is not part of the output: it marks a property that
   * objectSchema leaves out of the object's `required` list.
   */
  final case class Schema(
      `type`: Option[String] = None,
      format: Option[String] = None,
      description: Option[String] = None,
      properties: Option[List[(String, Schema)]] = None,
      required: Option[List[String]] = None,
      items: Option[Schema] = None,
      additionalProperties: Option[Schema] = None,
      `enum`: Option[List[String]] = None,
      nullable: Option[Boolean] = None,
      example: Option[Json] = None,
      optionalProperty: Boolean = false
  )

  object Schema:
    given Encoder[Schema] = Encoder.instance { s =>
      Json
        .obj(
          "type" -> s.`type`.asJson,
          "format" -> s.format.asJson,
          "description" -> s.description.asJson,
          "properties" -> s.properties.fold(Json.Null)(ps => Json.obj(ps.map((k, v) => k -> v.asJson)*)),
          "required" -> s.required.filter(_.nonEmpty).asJson,
          "items" -> s.items.asJson,
          "additionalProperties" -> s.additionalProperties.asJson,
          "enum" -> s.`enum`.asJson,
          "nullable" -> s.nullable.asJson,
          "example" -> s.example.asJson
        )
        .dropNullValues
    }

  /** The content of one media type. */
  final case class ApiMediaType(schema: Option[Schema] = None, example: Option[Json] = None)

  object ApiMediaType:
    /** A string schema of binary format, for file downloads. */
    val binarySchema: Schema = Schema(`type` = Some("string"), format = Some("binary"))

    def create(schema: Schema): ApiMediaType = ApiMediaType(Some(schema))

    given Encoder[ApiMediaType] =
      Encoder.instance(m => Json.obj("schema" -> m.schema.asJson, "example" -> m.example.asJson).dropNullValues)

  /** One response of an operation, by media type. */
  final case class ApiResponse(description: String, content: Map[String, ApiMediaType] = Map.empty)

  object ApiResponse:
    def create(description: String, content: Map[String, ApiMediaType]): ApiResponse = ApiResponse(description, content)

    given Encoder[ApiResponse] = Encoder.instance { r =>
      Json
        .obj(
          "description" -> Json.fromString(r.description),
          "content" -> (if r.content.isEmpty then Json.Null else r.content.asJson)
        )
        .dropNullValues
    }

  /** A path, query or header parameter. */
  final case class Parameter(
      name: String,
      in: String,
      description: Option[String] = None,
      required: Boolean = false,
      schema: Option[Schema] = None
  )

  object Parameter:
    given Encoder[Parameter] = Encoder.instance { p =>
      Json
        .obj(
          "name" -> Json.fromString(p.name),
          "in" -> Json.fromString(p.in),
          "description" -> p.description.asJson,
          "required" -> Json.fromBoolean(p.required),
          "schema" -> p.schema.asJson
        )
        .dropNullValues
    }

  /** A request body, by media type. */
  final case class RequestBody(content: Map[String, ApiMediaType], required: Boolean = true, description: Option[String] = None)

  object RequestBody:
    given Encoder[RequestBody] = Encoder.instance { b =>
      Json
        .obj(
          "description" -> b.description.asJson,
          "required" -> Json.fromBoolean(b.required),
          "content" -> b.content.asJson
        )
        .dropNullValues
    }

  /** One operation (method) on a path. */
  final case class Operation(
      summary: String,
      description: Option[String] = None,
      operationId: Option[String] = None,
      tags: List[String] = Nil,
      parameters: List[Parameter] = Nil,
      requestBody: Option[RequestBody] = None,
      responses: Map[String, ApiResponse] = Map.empty,
      security: List[SecurityRequirement] = Nil
  )

  object Operation:
    given Encoder[Operation] = Encoder.instance { o =>
      Json
        .obj(
          "summary" -> Json.fromString(o.summary),
          "description" -> o.description.asJson,
          "operationId" -> o.operationId.asJson,
          "tags" -> (if o.tags.isEmpty then Json.Null else o.tags.asJson),
          "parameters" -> (if o.parameters.isEmpty then Json.Null else o.parameters.asJson),
          "requestBody" -> o.requestBody.asJson,
          "responses" -> o.responses.asJson,
          "security" -> o.security.asJson
        )
        .dropNullValues
    }

  /** The operations on one path. */
  final case class PathItem(
      get: Option[Operation] = None,
      put: Option[Operation] = None,
      post: Option[Operation] = None,
      delete: Option[Operation] = None,
      patch: Option[Operation] = None
  )

  object PathItem:
    given Encoder[PathItem] = Encoder.instance { p =>
      Json
        .obj(
          "get" -> p.get.asJson,
          "put" -> p.put.asJson,
          "post" -> p.post.asJson,
          "delete" -> p.delete.asJson,
          "patch" -> p.patch.asJson
        )
        .dropNullValues
    }
