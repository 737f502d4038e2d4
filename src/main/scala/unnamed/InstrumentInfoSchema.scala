package unnamed

import hefty.core.cognition.InstrumentInfo

private[unnamed] object InstrumentInfoSchema {

  /** Builds an InstrumentInfo. */
  def create(
    name: String,
    id: String,
    summary: String,
    title: Option[String] = None,
    unit: Option[String] = None,
    schema: Option[io.circe.Json] = None,
    category: Option[String] = None,
    parameters: Map[String, Map[String, String]] = Map.empty): InstrumentInfo =
    new InstrumentInfo(
      name = name,
      description = summary,
      category = category.getOrElse(""),
      inputSchema = schema,
      localizedParamDescriptions = parameters)

  def identity(info: InstrumentInfo): InstrumentInfo = info

  /**
   * Compact human-readable summary derived from JSON Schema.
   *
   * Expected shape (subset of JSON Schema):
   * {
   *   "type": "object",
   *   "properties": {
   *     "foo": { "type": "string", "description": "..." },
   *     ...
   *   },
   *   "required": ["foo", ...]
   * }
   *
   * A non-blank entry in paramDescriptions replaces the schema's description of that property.
   */
  def describeParameters(json: io.circe.Json, paramDescriptions: Map[String, String]): Option[String] = {
    val cursor = json.hcursor

    // A missing "required" field, or one that is not a string array, means no property is
    // required; this step does not fail.
    val required: Set[String] = cursor.downField("required").as[List[String]].getOrElse(List.empty).toSet

    val properties: Map[String, io.circe.Json] =
      // Any decoding failure yields an empty map, so the method returns None.
      cursor.downField("properties").as[Map[String, io.circe.Json]].getOrElse(Map.empty)

    if (properties.isEmpty) None
    else {
      // Render as: "name: type (required) — description"
      val parts = properties.toList
        .sortBy { case (name, _) => (!required.contains(name), name) } // required-first, then by name
        .map { case (name, propJson) =>
          // A property without a string "type" is shown as "any".
          val typeName = propJson.hcursor.get[String]("type").getOrElse("any")
          val requiredMark = if (required.contains(name)) " (required)" else ""
          val description = propJson.hcursor.get[String]("description").toOption.map(d => s" — $d").getOrElse("")
          // With paramDescriptions("foo") = "Foo id", this gives "foo: string (required) — Foo
          // id"; a blank override keeps the schema text.
          val detail = paramDescriptions.get(name).filter(_.trim.nonEmpty).map(d => s" — $d").getOrElse(description)
          s"$name: $typeName$requiredMark$detail"
        }

      Some(parts.mkString(", "))
    }
  }
}
