package unnamed

import io.circe.*
import unnamed.ExtractionModels.*

/**
 * Circe decoders for LLM knowledge extraction responses.
 */
object KnowledgeDecoders:

  /**
   * Decodes ExtractedSkillsResponse from two response formats:
   * 1. Object with a "skills" key containing an array
   * 2. Single skill object
   *
   * Array elements that do not decode as a skill are skipped.
   */
  given Decoder[ExtractedSkillsResponse] = Decoder.instance { cursor =>
    // Reads the array as raw Json so one malformed skill cannot fail the whole list. A "skills"
    // value that is not an array also lands in Left and is retried as a single skill.
    cursor.get[List[Json]]("skills") match
      case Right(array) =>
        // Dropped elements vanish without error, so an array of only bad items yields an empty
        // response, not a failure.
        val skills = array.flatMap(_.as[ExtractedSkillItem].toOption)
        Right(ExtractedSkillsResponse(skills))

      case Left(_) =>
        cursor.as[ExtractedSkillItem] match
          case Right(skill) =>
            Right(ExtractedSkillsResponse(List(skill)))

          case Left(_) =>
            Left(DecodingFailure(
              "Expected {skills: [...]} or a single skill object",
              cursor.history
            ))
  }

  /**
   * Decodes ExtractedEntity with default values for optional fields.
   *
   * Missing aliases and statements default to empty lists, a missing description
   * to an empty string.
   *
   * If 'description' is provided instead of 'statements', the description
   * is converted to a statement.
   */
  given Decoder[ExtractedEntity] = Decoder.instance { cursor =>
    for
      name <- cursor.get[String]("name")
      entityType <- cursor.get[String]("entityType")
      aliases <- cursor.getOrElse[List[String]]("aliases")(List.empty)
      statements <- cursor.getOrElse[List[ExtractedStatement]]("statements")(List.empty)
      // Description is only used when statements came back empty. An empty description adds no
      // statement.
      description <- cursor.getOrElse[String]("description")("")
      // Convert description to statement if statements empty but description provided
      finalStatements = if statements.nonEmpty then statements
        else if description.nonEmpty then List(ExtractedStatement("description", description))
        else List.empty
    yield ExtractedEntity(
      name = name,
      entityType = entityType,
      aliases = aliases,
      statements = finalStatements
    )
  }

  /**
   * Decodes the top-level response from LLM knowledge extraction.
   *
   * Expected format: { "entities": [ ... ] }
   * Has default values for all optional fields within each entity.
   */
  given Decoder[ExtractedEntitiesResponse] = Decoder.instance { cursor =>
    // Raw Json again, so a bad entity is skipped rather than failing the batch. An entity whose
    // optional field has the wrong type also fails and is dropped.
    cursor.get[List[Json]]("entities") match
      case Right(array) =>
        // Filter out malformed entities rather than failing the entire batch
        val entities = array.flatMap { json =>
          json.as[ExtractedEntity] match
            case Right(entity) => Some(entity)
            case Left(_) =>
              // Silently skip malformed entities - they lack required fields
              // (name, entityType, or have invalid structure)
              None
        }
        Right(ExtractedEntitiesResponse(entities))

      // Covers both a missing key and a non-array value, so this decoder never fails.
      case Left(_) =>
        // If "entities" key doesn't exist, return empty response
        Right(ExtractedEntitiesResponse(List.empty))
  }
