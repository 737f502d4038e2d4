/*
 * Converts the three knowledge kinds (skills, antipatterns and entities) to circe JSON objects,
 * and turns such objects back into items wrapped in the Items.Item enum. Each encoder tags its
 * output with a "knowledgeType" string, and decodeKnowledgeItem switches on that same tag to
 * choose the rebuilding branch. Decoding is lenient: only "name" is required, and every other
 * field falls back to a default when it is absent or has the wrong type. Fields that are not read
 * from the JSON (version, timestamps, source, scope, counters) are filled with fixed starting
 * values.
 */
package unnamed

import io.circe.Json
import io.circe.syntax.*
import unnamed.Items.Item as KnowledgeItem

import java.time.Instant
import java.util.UUID

/**
 * JSON codecs for Knowledge types.
 */
object KnowledgeJsonCodec:

  // ==========================================================================
  // Encoders for Core Types
  // ==========================================================================

  def skillToJson(skill: Skill): Json = {
    // Writes the skill's descriptive fields and sets "scope" to the constant "general", whatever
    // scope the skill holds.
    Json.obj(
      "knowledgeType" -> "skill".asJson,
      "name" -> skill.name.asJson,
      "description" -> skill.description.asJson,
      "category" -> skill.category.asJson,
      "guidance" -> skill.guidance.asJson,
      "triggerConditions" -> skill.triggerConditions.asJson,
      "keywords" -> skill.keywords.asJson,
      "scope" -> "general".asJson // Default scope
    )
  }

  def antipatternToJson(antipattern: Antipattern): Json = {
    Json.obj(
      "knowledgeType" -> "antipattern".asJson,
      "name" -> antipattern.name.asJson,
      "description" -> antipattern.description.asJson,
      "category" -> antipattern.category.asJson,
      "severity" -> antipattern.severity.toString.toLowerCase.asJson,
      "indicators" -> antipattern.indicators.asJson,
      "mitigation" -> antipattern.mitigation.asJson,
      "keywords" -> antipattern.keywords.asJson,
      "scope" -> "general".asJson // Default scope
    )
  }

  def entityToJson(entity: KnowledgeEntity): Json = {
    Json.obj(
      "knowledgeType" -> "entity".asJson,
      "name" -> entity.name.asJson,
      "description" -> entity.statements.find(_.predicate == "description").map(_.value).getOrElse("").asJson,
      "category" -> EntityType.toLabel(entity.entityType).asJson,
      "entityType" -> (entity.entityType match {
        // Concept is matched explicitly as "concept", and every other type is written as its
        // lowercased enum name.
        case EntityType.Concept => "concept"
        case other => other.toString.toLowerCase
      }).asJson,
      "aliases" -> entity.aliases.asJson,
      "statements" -> entity.statements.filter(_.predicate != "description").map { st =>
        Json.obj(
          "content" -> s"${st.predicate}: ${st.value}".asJson,
          "confidence" -> Json.Null,
          "source" -> Json.Null
        )
      }.asJson,
      "scope" -> "general".asJson // Default scope
    )
  }

  /**
   * Returns Left only when the tag is unknown or when "name" cannot be read. Each successful
   * decode gets version 1, creation and update times of Instant.now() and an Extracted source, so
   * any such values in the JSON are ignored.
   */
  def decodeKnowledgeItem(json: Json): Either[String, KnowledgeItem] = {
    json.hcursor.downField("knowledgeType").as[String].toOption match
      case Some("skill") =>
        val c = json.hcursor
        for
          // Because toOption discards circe's error, a name that is present but is not a string
          // produces this same message.
          name <- c.downField("name").as[String].toOption.toRight("missing required field: name")
          now = Instant.now()
          // When "id" is missing, a new random UUID is generated, so decoding the same id-less
          // JSON twice gives two different ids.
          id = c.downField("id").as[String].toOption.getOrElse(UUID.randomUUID().toString)
          description = c.downField("description").as[String].toOption.getOrElse("")
          category = c.downField("category").as[String].toOption.getOrElse("")
          modelTags = List.empty[ModelTag]
          status = c.downField("status").as[String].toOption match
            case Some(s) if s.toLowerCase == "active" => KnowledgeStatus.Active
            case _ => KnowledgeStatus.Active
          source = KnowledgeSource(KnowledgeSourceType.Extracted, None, None, None, None)
          triggerConditions = c.downField("triggerConditions").as[List[String]].toOption.getOrElse(List.empty)
          keywords = c.downField("keywords").as[List[String]].toOption.getOrElse(List.empty)
          requiredInstruments = List.empty[String]
          guidance = c.downField("guidance").as[String].toOption.getOrElse("")
          examples = List.empty[SkillExample]
          scope = KnowledgeScope.Global
          // The arguments are positional, so they must follow Skill's parameter order; adding a
          // parameter there would shift every later value.
          item = Skill(
            id,
            1,
            name,
            description,
            category,
            modelTags,
            source,
            now,
            now,
            triggerConditions,
            keywords,
            requiredInstruments,
            None,
            None,
            guidance,
            examples,
            0.5f,
            status,
            None,
            scope,
            0,
            None,
            None,
            None
          )
        yield KnowledgeItem.SkillItem(item)
      case Some("antipattern") =>
        val c = json.hcursor
        for
          name <- c.downField("name").as[String].toOption.toRight("missing required field: name")
          now = Instant.now()
          id = c.downField("id").as[String].toOption.getOrElse(UUID.randomUUID().toString)
          description = c.downField("description").as[String].toOption.getOrElse("")
          status = c.downField("status").as[String].toOption match
            case Some(s) if s.toLowerCase == "active" => KnowledgeStatus.Active
            case _ => KnowledgeStatus.Active
          // The severity is lowercased before matching, so "HIGH" becomes High. A missing or
          // unrecognised value falls back to Medium.
          severity = c.downField("severity").as[String].toOption.map(_.toLowerCase) match
            case Some("high") => AntipatternSeverity.High
            case Some("critical") => AntipatternSeverity.Critical
            case Some("low") => AntipatternSeverity.Low
            case _ => AntipatternSeverity.Medium
          category = c.downField("category").as[String].toOption.getOrElse("")
          modelTags = List.empty[ModelTag]
          source = KnowledgeSource(KnowledgeSourceType.Extracted, None, None, None, None)
          indicators = c.downField("indicators").as[List[String]].toOption.getOrElse(List.empty)
          keywords = c.downField("keywords").as[List[String]].toOption.getOrElse(List.empty)
          mitigation = c.downField("mitigation").as[String].toOption.getOrElse("")
          scope = KnowledgeScope.Global
          item = Antipattern(
            id = id,
            version = 1,
            name = name,
            description = description,
            category = category,
            modelTags = modelTags,
            source = source,
            createdAt = now,
            updatedAt = now,
            indicators = indicators,
            keywords = keywords,
            severity = severity,
            consequence = description,
            mitigation = mitigation,
            detectionRate = 0.5f,
            falsePositiveRate = 0.1f,
            status = status,
            embedding = None,
            embeddingModel = None,
            scope = scope,
            usageCount = 0
          )
        yield KnowledgeItem.AntipatternItem(item)
      case Some("entity") =>
        val c = json.hcursor
        for
          name <- c.downField("name").as[String].toOption.toRight("missing required field: name")
          now = Instant.now()
          id = c.downField("id").as[String].toOption.getOrElse(UUID.randomUUID().toString)
          description = c.downField("description").as[String].toOption.getOrElse("")
          status = c.downField("status").as[String].toOption match
            case Some(s) if s.toLowerCase == "active" => KnowledgeStatus.Active
            case _ => KnowledgeStatus.Active
          // An entity type that is missing or that EntityType.parseOption rejects falls back to
          // Concept.
          entityType = c.downField("entityType").as[String].toOption.flatMap(EntityType.parseOption).getOrElse(EntityType.Concept)
          // Drops entries that have no "content" string or whose content is empty. Each kept entry
          // gets a new UUID, Extracted as its source and None as its last argument.
          statements = c.downField("statements").as[List[Json]].toOption.getOrElse(List.empty).flatMap { s =>
            s.hcursor.downField("content").as[String].toOption.filter(_.nonEmpty).map { content =>
              // Parse "predicate: value" format
              val colonIdx = content.indexOf(": ")
              val (pred, value) = if colonIdx >= 0 then
                (content.substring(0, colonIdx), content.substring(colonIdx + 2))
              else
                ("fact", content)
              KnowledgeStatement(UUID.randomUUID().toString, pred, value, StatementSource.Extracted, None)
            }
          }
          // Rebuilds the description statement that the encoder lifted out, placing it first. An
          // empty description adds no statement.
          allStatements = if description.nonEmpty then
            List(KnowledgeStatement(UUID.randomUUID().toString, "description", description, StatementSource.Extracted, None)) ++ statements
          else
            statements
          aliases = c.downField("aliases").as[List[String]].toOption.getOrElse(List.empty)
          item = KnowledgeEntity(
            id = id,
            version = 1,
            entityType = entityType,
            name = name,
            aliases = aliases,
            statements = allStatements,
            embedding = None,
            source = KnowledgeSource(KnowledgeSourceType.Extracted, None, None, None, None),
            scope = KnowledgeScope.Global,
            status = status,
            createdAt = now,
            updatedAt = now,
            usageCount = 0,
            supersededBy = None
          )
        yield KnowledgeItem.EntityItem(item)
      // Covers a missing tag, a tag that is not a string and any tag value other than the three
      // handled above.
      case _ => Left("unknown or missing knowledgeType")
  }
