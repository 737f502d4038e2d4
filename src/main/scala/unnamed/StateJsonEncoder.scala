package unnamed

import io.circe.*
import io.circe.syntax.*

import Items.Item
import KnowledgeProtocol.{ResolvedItem, KnowledgeResolution}
import KnowledgeResolution.{ResolvedAntipattern, ResolvedEntity, ResolvedSkill}

/** Encodes and decodes Knowledge items to/from JSON.
  *
  * Encoding maps each resolution type to the corresponding domain type
  * (Skill, Antipattern, or Entity). Decoding delegates to KnowledgeJsonCodec.
  */
object StateJsonEncoder:

  /** Encode a resolved item to JSON. */
  def toJson(s: ResolvedItem): Json = (s match
    case ResolvedSkill(skill) =>
      KnowledgeJsonCodec.skillToJson(skill)
    case ResolvedAntipattern(antipattern) =>
      KnowledgeJsonCodec.antipatternToJson(antipattern)
    case ResolvedEntity(entity) =>
      KnowledgeJsonCodec.entityToJson(entity).mapObject(_.add("entityType", EntityType.toLabel(entity.entityType).asJson)))
    .mapObject(_.remove("scope")) // Drop the scope field

  /** Decode a knowledge item from JSON. */
  def fromJson(json: Json): Either[String, Item] =
    // Entity JSON from toJson carries an added entityType field and has no scope field, so it
    // differs from KnowledgeJsonCodec's own encoder output.
    KnowledgeJsonCodec.decodeKnowledgeItem(json)
