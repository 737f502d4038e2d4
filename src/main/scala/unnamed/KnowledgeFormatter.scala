/*
 * Turns skills, antipatterns, their candidate forms, knowledge entities and consolidation
 * proposals into flat text strings. Each formatter collects parts in a buffer and joins them:
 * spaces for skills and antipatterns, ". " for entities. Free-text fields pass through formatText,
 * which reduces them to content-word lemmas when a ModelLoader is given and otherwise returns them
 * unchanged. Names, keywords, triggers and indicators are never lemmatized. Entity formatting also
 * reads up to five linked documents from the schema.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import scala.collection.mutable.ListBuffer
import scala.util.Try

object KnowledgeFormatter extends LazyLogging {
  /**
   * Used by formatProposal when a proposal has no knowledgeType.
   */
  private def defaultType: String = "skill"

  // Reduces the text to the lemmas of its nouns, verbs and adjectives; falls back to the input on failure or empty result.
  private def formatText(s: String, loader: Option[ModelLoader]): String =
    if (loader.isEmpty || s.isBlank) s
    else
      // Any exception thrown during analysis falls back to the original text.
      Try {
        val model = loader.get
        val processed = model.analyze(s, model.getVersion).toOption.map { document =>
          val lemmas = document.sentences.flatMap { sentence =>
            sentence.tokens
              .filter { token =>
                // Prefix matching also keeps tagged variants such as NNS, VBD or JJR; tokens with
                // no tag are dropped, e.g. tags DT, NNS, VBD, RB keep only the NNS and VBD tokens.
                token.posTag.exists(tag => tag.startsWith("NN") || tag.startsWith("VB") || tag.startsWith("JJ"))
              }
              .map(token => token.lemma.getOrElse(token.text.toLowerCase()))
          }
          // Lemmas from all sentences are joined by single spaces, so sentence boundaries and
          // punctuation are lost.
          lemmas.mkString(" ")
        }
        // A result is blank when every token was filtered out; the original text is kept then.
        if (processed.isDefined && !processed.get.isBlank) {
          processed.get
        } else s
      }.getOrElse(s)

  /**
   * Only description and guidance are lemmatized; e.g. triggerConditions ["a", "b"] adds
   * "triggers: a; b", and empty lists add nothing.
   */
  def formatSkill(skill: Skill, loader: Option[ModelLoader]): String = {
    val buffer = new ListBuffer[String]()
    buffer += skill.name
    buffer += formatText(skill.description, loader)
    buffer += formatText(skill.guidance, loader)
    if (skill.triggerConditions.nonEmpty) buffer += s"triggers: ${skill.triggerConditions.mkString("; ")}"
    if (skill.keywords.nonEmpty) buffer += s"keywords: ${skill.keywords.mkString(", ")}"
    buffer.mkString(" ")
  }

  /**
   * Same layout as formatSkill, applied to a candidate.
   */
  def formatCandidateSkill(candidate: CandidateSkill, loader: Option[ModelLoader]): String = {
    val buffer = new ListBuffer[String]()
    buffer += candidate.name
    buffer += formatText(candidate.description, loader)
    buffer += formatText(candidate.guidance, loader)
    if (candidate.triggerConditions.nonEmpty) buffer += s"triggers: ${candidate.triggerConditions.mkString("; ")}"
    if (candidate.keywords.nonEmpty) buffer += s"keywords: ${candidate.keywords.mkString(", ")}"
    buffer.mkString(" ")
  }

  /**
   * Like formatSkill, but mitigation takes guidance's place and indicators replace triggers.
   */
  def formatAntipattern(antipattern: Antipattern, loader: Option[ModelLoader]): String = {
    val buffer = new ListBuffer[String]()
    buffer += antipattern.name
    buffer += formatText(antipattern.description, loader)
    buffer += formatText(antipattern.mitigation, loader)
    if (antipattern.indicators.nonEmpty) buffer += s"indicators: ${antipattern.indicators.mkString("; ")}"
    if (antipattern.keywords.nonEmpty) buffer += s"keywords: ${antipattern.keywords.mkString(", ")}"
    buffer.mkString(" ")
  }

  def formatCandidateAntipattern(candidate: CandidateAntipattern, loader: Option[ModelLoader]): String = {
    val buffer = new ListBuffer[String]()
    buffer += candidate.name
    buffer += formatText(candidate.description, loader)
    buffer += formatText(candidate.mitigation, loader)
    if (candidate.indicators.nonEmpty) buffer += s"indicators: ${candidate.indicators.mkString("; ")}"
    if (candidate.keywords.nonEmpty) buffer += s"keywords: ${candidate.keywords.mkString(", ")}"
    buffer.mkString(" ")
  }

  def formatEntity(entity: KnowledgeEntity, schema: KnowledgeSchema, loader: Option[ModelLoader]): String = {
    val buffer = new ListBuffer[String]()
    buffer += entity.name
    buffer += s"type: ${EntityType.toLabel(entity.entityType)}"
    if (entity.aliases.nonEmpty) buffer += s"aliases: ${entity.aliases.mkString(", ")}"
    if (entity.statements.nonEmpty)
      // Statements become "predicate: value" joined by "; " and are lemmatized as one string, so
      // with a model the labels and separators can be dropped.
      buffer += s"facts: ${formatText(entity.statements.map(statement => s"${statement.predicate}: ${statement.value}").mkString("; "), loader)}"
    val list = schema.listEntityDocs(entity.id)
    if (list.nonEmpty) {
      // Only the first five chunks, in the order listEntityDocs returns them, are included.
      buffer += s"data: ${list
          .map(chunk => s"${chunk.title} (${chunk.instrument}): ${chunk.summary}")
          .take(5)
          .mkString("; ")}"
    }
    buffer.mkString(". ")
  }

  def formatProposal(proposal: ConsolidationProposal, loader: Option[ModelLoader]): String =
    // Lowercasing makes the match case-insensitive; a missing type becomes "skill" and falls to
    // the default case.
    proposal.knowledgeType.getOrElse(defaultType).toLowerCase() match {
      case "antipattern" =>
        s"${formatText(proposal.description, loader)}\n${formatText(proposal.guidance, loader)}"
      case "entity"      =>
        val buffer = new ListBuffer[String]()
        buffer += s"type: ${proposal.category}"
        // Here guidance is labelled as aliases and description as facts; empty fields are omitted,
        // but the type part is always present.
        if (proposal.guidance.nonEmpty) buffer += s"aliases: ${proposal.guidance}"
        if (proposal.description.nonEmpty) buffer += s"facts: ${formatText(proposal.description, loader)}"
        buffer.mkString(". ")
      case _             => s"${formatText(proposal.description, loader)}\n${formatText(proposal.guidance, loader)}"
    }

}
