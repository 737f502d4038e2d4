/*
 * Decodes a JSON entity record by hand, requiring name and entityType and defaulting the other
 * three fields.
 */
package unnamed

import io.circe.Decoder

case class ExtractedEntityResponse(
  name: String,
  description: String,
  entityType: String,
  aliases: List[String],
  relatedActionIndices: List[Int]
)

object ExtractedEntityResponse {
  given Decoder[ExtractedEntityResponse] = Decoder.instance { cursor =>
    // Fields decode in order, and the first failure, such as a missing entityType, becomes the
    // result.
    for {
      name <- cursor.get[String]("name")

      description <- cursor.getOrElse[String]("description")(
        ""
      )

      entityType <- cursor.get[String]("entityType")

      // Fallbacks apply only to absent or null keys; a wrongly typed value still fails.
      aliases <- cursor.getOrElse[List[String]]("aliases")(
        List.empty
      )

      relatedActionIndices <- cursor
        .getOrElse[List[Int]]("relatedActionIndices")(
          List.empty
        )

    } yield ExtractedEntityResponse(
      name,
      description,
      entityType,
      aliases,
      relatedActionIndices
    )
  }
}
