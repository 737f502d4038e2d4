/*
 * Derives a JSON Schema from {{name}} placeholders, making each distinct name a required string
 * property.
 */
package unnamed

import io.circe.Json

/**
  * Builds JSON Schema from prompt placeholders (e.g., {{variable}}).
  */
object PlaceholderSchema {

  /**
   * Only word characters are matched, so {{first-name}} and {{ name }} are ignored.
   */
  private val PlaceholderPattern = """\{\{(\w+)\}\}""".r

  def buildSchema(content: String): Json = {
    // Extract placeholders from prompt content
    val placeholders = PlaceholderPattern.findAllMatchIn(content)
      .map(_.group(1))
      .toList
      .distinct

    // Without placeholders, the schema has neither properties nor required.
    if (placeholders.isEmpty) {
      Json.obj(
        "type" -> Json.fromString("object"),
        "description" -> Json.fromString("Prompt parameters")
      )
    } else {
      val properties = placeholders.map { name =>
        name -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString(s"Value for $name")
        )
      }.toMap

      Json.obj(
        "type" -> Json.fromString("object"),
        "properties" -> Json.fromFields(properties),
        "required" -> Json.arr(placeholders.map(Json.fromString): _*)
      )
    }
  }
}
