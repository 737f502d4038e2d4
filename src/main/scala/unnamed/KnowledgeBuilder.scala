/*
 * Turns knowledge ids into flat consolidation items, merges a group of those items into one
 * proposal, and saves an accepted proposal as a new entity, antipattern or skill. Data moves from
 * the schema through buildEntries, then consolidate, then back into the schema through
 * saveKnowledge. Entities take a round trip: their aliases are packed into the guidance text and
 * later split back out. Each saved record starts at version 1 with no usage, and it is stamped
 * with the same instant for creation and update.
 */
package unnamed

import scala.util.Try
import unnamed.ConsolidationItems.ConsolidationItem
import unnamed.KnowledgeProtocol.KnowledgeResolution
import unnamed.KnowledgeProtocol.KnowledgeResolution._

object KnowledgeBuilder {
  
  def buildEntries(
    schema: KnowledgeSchema,
    ids: List[String]
  ): List[ConsolidationItem] = {
    // Output follows the order of ids. An id whose resolution yields nothing adds no item.
    ids.flatMap { id =>
      KnowledgeResolution.resolve(schema, id).map {
        case ResolvedSkill(s) =>
          ConsolidationItem(
            id = s.id,
            name = s.name,
            knowledgeType = "skill",
            category = s.category,
            description = s.description,
            guidance = Some(s.guidance)
          )
        case ResolvedAntipattern(a) =>
          ConsolidationItem(
            id = a.id,
            name = a.name,
            knowledgeType = "antipattern",
            category = a.category,
            description = a.description,
            guidance = Some(a.mitigation)
          )
        // Entities have no free-text description, so their statements become "predicate: value"
        // pairs joined with "; ". Their aliases are comma-joined into guidance, which
        // saveKnowledge later splits back into a list.
        case ResolvedEntity(c) =>
          ConsolidationItem(
            id = c.id,
            name = c.name,
            knowledgeType = "entity",
            category = EntityType.toLabel(c.entityType),
            description = c.statements.map(s => s"${s.predicate}: ${s.value}").mkString("; "),
            guidance = Some(c.aliases.mkString(", "))
          )
      }
    }
  }
  
  def consolidate(items: List[ConsolidationItem]): ConsolidationProposal = {
    // Determine most common knowledge type
    val typeGroups = items.groupBy(_.knowledgeType)
    // maxBy throws on an empty map, so items must be non-empty. On a tie, the winner is whichever
    // group the map iterates first.
    val dominantType = typeGroups.maxBy(_._2.size)._1
    
    // Determine most common category
    val categoryGroups = items.groupBy(_.category)
    val dominantCategory = categoryGroups.maxBy(_._2.size)._1
    
    // Generate consolidated name
    val consolidatedName = if (items.size <= 3) {
      items.map(_.name).mkString(" + ")
    } else {
      // For example, five items whose first is named "X" give "Consolidated: X and 4 more".
      s"Consolidated: ${items.head.name} and ${items.size - 1} more"
    }
    
    // Build description from all items
    val consolidatedDescription = s"Consolidated knowledge from ${items.size} items:\n" +
      items.map(i => s"- ${i.name}: ${i.description}").mkString("\n")
    
    // Merge guidance
    val consolidatedGuidance = items
      .flatMap(_.guidance)
      .mkString("\n\n")
    
    ConsolidationProposal(
      name = consolidatedName,
      description = consolidatedDescription,
      category = dominantCategory,
      guidance = consolidatedGuidance,
      knowledgeType = Some(dominantType)
    )
  }
  
  /**
   * The schema save decides the result, so a failed write comes back as a Failure rather than
   * being thrown.
   */
  def saveKnowledge(
    schema: KnowledgeSchema,
    id: String,
    kind: String,
    proposal: ConsolidationProposal,
    sources: List[String],
    now: java.time.Instant
  ): Try[Unit] = {
    // Matching ignores case. Any kind other than "entity" or "antipattern" is saved as a skill.
    kind.toLowerCase match {
      // Merged guidance splits on commas and newlines. For example, "A, B" and "C" are joined as
      // "A, B\n\nC", which yields the aliases A, B and C once blanks are dropped. A category that
      // is not a known entity type falls back to Concept.
      case "entity" =>
        schema.saveEntity(
          KnowledgeEntity(
            id = id,
            version = 1,
            entityType = EntityType.parseOption(proposal.category).getOrElse(EntityType.Concept),
            name = proposal.name,
            aliases = proposal.guidance.split("[,\\n]").map(_.trim).filter(_.nonEmpty).toList,
            // The source entities' statements carry over under new ids, as theirs stay with them.
            statements = sources.flatMap(schema.findEntity).flatMap(_.statements).map(_.copy(id = TokenUtils.newUlid())),
            embedding = None,
            source = KnowledgeSource.consolidated(sources),
            createdAt = now,
            updatedAt = now,
            usageCount = 0
          )
        )
      // The proposal carries no severity, indicators or rates, so these get fixed starting values,
      // and the guidance becomes the mitigation.
      case "antipattern" =>
        schema.saveAntipattern(
          Antipattern(
            id = id,
            version = 1,
            name = proposal.name,
            description = proposal.description,
            category = proposal.category,
            modelTags = List.empty,
            source = KnowledgeSource.consolidated(sources),
            createdAt = now,
            updatedAt = now,
            indicators = List.empty,
            embedding = None,
            embeddingModel = None,
            severity = AntipatternSeverity.Medium,
            consequence = "",
            mitigation = proposal.guidance,
            detectionRate = 0.5f,
            falsePositiveRate = 0.1f,
            status = KnowledgeStatus.Active,
            usageCount = 0
          )
        )
      // The guidance stays as one block of text. Triggers, keywords and examples start empty, and
      // effectiveness starts at 0.7.
      case _ =>
        schema.saveSkill(
          Skill(
            id = id,
            version = 1,
            name = proposal.name,
            description = proposal.description,
            category = proposal.category,
            modelTags = List.empty,
            source = KnowledgeSource.consolidated(sources),
            createdAt = now,
            updatedAt = now,
            triggerConditions = List.empty,
            keywords = List.empty,
            embedding = None,
            embeddingModel = None,
            guidance = proposal.guidance,
            examples = List.empty,
            effectivenessScore = 0.7f,
            status = KnowledgeStatus.Active,
            usageCount = 0
          )
        )
    }
  }
}
