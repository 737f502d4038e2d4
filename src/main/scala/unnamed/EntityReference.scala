/*
 * Gives an entity reference JSON codecs. Encoding is derived from the case class fields. Decoding
 * is written by hand, so entityId, name and entityType are required, while statements, documents
 * and pinned fall back to empty lists and false when absent or null.
 */
package unnamed

import io.circe.{Decoder, Encoder, HCursor}
import io.circe.derivation.ConfiguredEncoder

final case class EntityReference(
    entityId: String,
    name: String,
    entityType: String,
    statements: List[String],
    documents: List[EntityDocumentHint],
    pinned: Boolean = false
)

object EntityReference:
  given Encoder[EntityReference] =
    ConfiguredEncoder.derived[EntityReference]

  given Decoder[EntityReference] = Decoder.instance { (cursor: HCursor) =>
    for
      // The for-comprehension stops at the first field that fails, and that field's error is
      // returned.
      entityId <- cursor.get[String]("entityId")
      name <- cursor.get[String]("name")
      entityType <- cursor.get[String]("entityType")
      statements <- cursor.getOrElse[List[String]]("statements")(List.empty)
      documents <- cursor.getOrElse[List[EntityDocumentHint]]("documents")(List.empty)
      pinned <- cursor.getOrElse[Boolean]("pinned")(false)
    yield EntityReference(
      entityId = entityId,
      name = name,
      entityType = entityType,
      statements = statements,
      documents = documents,
      pinned = pinned
    )
  }
end EntityReference
