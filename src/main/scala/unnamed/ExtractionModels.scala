/*
 * Holds models and circe decoders for JSON results of extracting skills and entities. Each
 * response decoder reads one field, "skills" or "entities", and decodes its list. Skill items fill
 * absent optional fields from their case-class defaults, while entity decoding needs every field
 * present.
 */
package unnamed

import io.circe.Decoder

object ExtractionModels:

  /** A single predicate/value statement about an extracted entity */
  final case class ExtractedStatement(predicate: String, value: String)

  object ExtractedStatement:
    /**
     * The derived decoder reads the fields "predicate" and "value", and both are required.
     */
    given Decoder[ExtractedStatement] = Decoder.derived

  /** Extracted skill with its metadata fields */
  final case class ExtractedSkillItem(
    name: String,
    description: String,
    category: String,
    triggerConditions: List[String] = List.empty,
    keywords: List[String] = List.empty,
    guidance: String = "",
    requiredInstruments: List[String] = List.empty
  )

  object ExtractedSkillItem:
    given Decoder[ExtractedSkillItem] =
      // The withDefaults configuration gives absent fields such as keywords or guidance their
      // case-class defaults, so an item needs only name, description and category.
      io.circe.derivation.ConfiguredDecoder.derived(using io.circe.derivation.Configuration.default.withDefaults)

  /** Collection of extracted skill items */
  final case class ExtractedSkillsResponse(skills: List[ExtractedSkillItem])

  // Manual JSON decoding for the response and entity types
  object ExtractedSkillsResponse:
    given Decoder[ExtractedSkillsResponse] = Decoder.instance { cursor =>
      // A missing "skills" field, or any item that fails to decode, fails the whole response.
      cursor.downField("skills").as[List[ExtractedSkillItem]].map(ExtractedSkillsResponse.apply)
    }

  /** Extracted entity with full metadata */
  case class ExtractedEntity(
    name: String,
    entityType: String,
    aliases: List[String],
    statements: List[ExtractedStatement]
  )

  object ExtractedEntity:
    given Decoder[ExtractedEntity] = Decoder.instance { cursor =>
      // The for-comprehension stops at the first field that fails, so a missing "aliases" gives an
      // error rather than an empty list.
      for
        name <- cursor.downField("name").as[String]
        entityType <- cursor.downField("entityType").as[String]
        aliases <- cursor.downField("aliases").as[List[String]]
        statements <- cursor.downField("statements").as[List[ExtractedStatement]]
      yield ExtractedEntity(name, entityType, aliases, statements)
    }

  /** Collection of extracted entities */
  final case class ExtractedEntitiesResponse(entities: List[ExtractedEntity])

  object ExtractedEntitiesResponse:
    given Decoder[ExtractedEntitiesResponse] = Decoder.instance { cursor =>
      cursor.downField("entities").as[List[ExtractedEntity]].map(ExtractedEntitiesResponse.apply)
    }
