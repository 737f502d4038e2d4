/*
 * Provides a read-only instrument that lists the manager's non-internal instruments as Markdown
 * text, optionally filtered by keywords. invoke lowercases the requested keywords, filters
 * nonInternalInstruments by substring match on name or keywords, caps the list at MaxCandidates,
 * and renders each candidate from instrumentToInfo plus its metadata. Where the context carries an
 * agent language, localized keywords and parameter descriptions are preferred. The text and
 * elapsed milliseconds are returned in an already-completed Future.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.{AccessMode, Instrument, InstrumentCategory, InstrumentHealth, InstrumentManager, InstrumentMetadata, InstrumentOrigin, InstrumentResult, InvocationContext, Platform, RiskLevel}
import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

class DiscoveryInstrument(instrumentManager: InstrumentManager) extends Instrument with LazyLogging {

  /**
   * Upper bound on rendered instruments; further matches are dropped and reported through the
   * truncation note in the output header.
   */
  private val MaxCandidates = 50

  override val name = "instruments"
  override val origin: InstrumentOrigin = InstrumentOrigin.Internal
  override val riskLevel: RiskLevel = RiskLevel.ReadOnly
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.System,
    description = "Discover all available non-internal instruments (plugin, dynamic, platform). Call with no arguments to list every available non-internal instrument. Call with a keywords array to filter instruments whose keywords or name match any of the provided values. Returns name, description, parameter schema, keywords, and origin for each matching instrument, allowing the agent to then invoke discovered instruments by name.",
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "keywords" -> Json.obj(
          "type" -> Json.fromString("array"),
          "items" -> Json.obj("type" -> Json.fromString("string")),
          "description" -> Json.fromString("Optional list of keywords to filter instruments. Returns instruments whose keywords or name contain any of the provided values (case-insensitive). Omit or pass an empty array to list all available non-internal instruments.")
        )
      ),
      "required" -> Json.arr()
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("array"),
      "items" -> Json.obj(
        "type" -> Json.fromString("object"),
        "properties" -> Json.obj(
          "name" -> Json.obj("type" -> Json.fromString("string")),
          "description" -> Json.obj("type" -> Json.fromString("string")),
          "origin" -> Json.obj("type" -> Json.fromString("string")),
          "keywords" -> Json.obj(
            "type" -> Json.fromString("array"),
            "items" -> Json.obj("type" -> Json.fromString("string"))
          ),
          "inputSchema" -> Json.obj("type" -> Json.fromString("object"))
        )
      )
    ),
    sideEffects = Nil,
    defaultTimeoutMs = 5000L,
    maxTimeoutMs = 10000L,
    keywords = List("instruments", "discover", "search", "tools", "available", "find", "list", "catalog", "registry", "all")
  )

  override def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val startTime = System.currentTimeMillis()

    val cursor = json.hcursor
    // A missing "keywords" field, a non-array value, or an array with non-string items all decode
    // to Nil, which lists everything. Lowercasing here makes matching case-insensitive, since
    // keywordsMatch also lowercases the searchable terms.
    val keywords = cursor.downField("keywords").as[List[String]].toOption.getOrElse(Nil).map(_.toLowerCase)
    val agentLanguage = context.agentLanguage

    if (agentLanguage.isDefined) {
      logger.debug(s"Discovery matching localized keywords for agent language '${agentLanguage.get}'")
    }

    // True when any requested keyword is a substring of the instrument name or of any of its
    // keywords. For example, "file" matches an instrument named "read_file". With an agent
    // language, localized keywords are searched in addition to the base ones.
    def keywordsMatch(i: Instrument): Boolean = {
      val metadata = i.metadata
      val localizedKeywords = agentLanguage match {
        case Some(language) =>
          metadata.localizations.get(language).flatMap(_.keywords).getOrElse(Nil) ++ metadata.keywords
        case None => metadata.keywords
      }
      val searchable = i.name.toLowerCase +: localizedKeywords.map(_.toLowerCase)
      searchable.exists(k => keywords.exists(kw => k.contains(kw)))
    }

    val nonInternal = instrumentManager.nonInternalInstruments
    // This branch is what makes an empty keyword list return everything, because keywordsMatch
    // returns false for every instrument when keywords is Nil.
    val matching = if (keywords == Nil) nonInternal else nonInternal.filter(keywordsMatch)
    val candidates = matching.take(MaxCandidates)

    // For example, 73 matches give " [showing first 50 of 73]" after "Found 50 instrument(s)."
    val truncationNote = if (matching.size > MaxCandidates) {
      logger.debug(s"Discovery capped at $MaxCandidates of ${matching.size} matching instruments")
      s" [showing first $MaxCandidates of ${matching.size}]"
    } else ""

    val output = if (candidates.isEmpty) "No matching instruments found."
    else {
      val descriptions = candidates.map { i =>
        val info = instrumentManager.instrumentToInfo(i)
        val metadata = i.metadata
        // Unlike keywordsMatch, the display shows localized keywords instead of the base ones, and
        // only when the localized list is non-empty; otherwise it falls back to metadata.keywords.
        val localizedKeywords = (agentLanguage.flatMap { language =>
          metadata.localizations.get(language).flatMap(_.keywords).filter(_.nonEmpty)
        } getOrElse metadata.keywords)
        val keywordsDisplay = if (localizedKeywords.nonEmpty) localizedKeywords.mkString(", ") else "none"
        val inputSchema = info.inputSchema.getOrElse(Json.obj())
        // An absent schema and an empty-object schema both yield no Parameters section.
        val parameters = if (inputSchema != Json.obj()) {
          val cursor = inputSchema.hcursor
          val required = cursor.downField("required").as[List[String]].toOption.getOrElse(Nil).toSet
          val properties = cursor.downField("properties").as[Map[String, Json]].toOption.getOrElse(Map.empty)
          if (properties.nonEmpty) {
            // Maps parameter name to translated description, dropping blank translations so those
            // parameters fall back to the schema's own description.
            val localizedParameterDescriptions = agentLanguage.fold(Map.empty[String, String]) { language =>
              i.metadata.localizations.get(language)
                .flatMap(_.parameters)
                .map(_.flatMap { case (name, translation) =>
                  translation.description.filter(_.trim.nonEmpty).map(name -> _)
                })
                .getOrElse(Map.empty)
            }
            // Required parameters first, then alphabetical
            val paramLines = properties.toList
              .sortBy { case (k, _) => (!required.contains(k), k) }
              .map { case (k, v) =>
              val paramCursor = v.hcursor
              // A property without a string "type" is shown as "any".
              val paramType = paramCursor.get[String]("type").getOrElse("any")
              val reqMark = if (required.contains(k)) " (required)" else " (optional)"
              val paramDesc = localizedParameterDescriptions.get(k)
                .orElse(paramCursor.get[String]("description").toOption)
                .map(d => s" — $d").getOrElse("")
              s"- `$k`: $paramType$reqMark$paramDesc"
            }
            // Only schema properties are counted, so translations for parameters absent from the
            // schema are ignored. A count above zero implies agentLanguage is defined, which keeps
            // the .get in the log line from failing.
            val localizedCount = properties.keys.count(k => localizedParameterDescriptions.contains(k))
            if (localizedCount > 0) {
              logger.debug(
                s"Discovery rendered $localizedCount localized parameter description(s) for instrument '${i.name}' in agent language '${agentLanguage.get}'"
              )
            }
            s"\n\n**Parameters:**\n${paramLines.mkString("\n")}"
          } else ""
        } else ""
        // An instrument whose info has no origin is labelled "unknown".
        s"### ${info.name}\n**Origin:** ${info.origin.getOrElse("unknown")} · **Keywords:** $keywordsDisplay\n${info.description}$parameters"
      }
      s"Found ${candidates.size} instrument(s).$truncationNote\n\n${descriptions.mkString("\n\n")}"
    }

    val t = System.currentTimeMillis() - startTime
    Future.successful(InstrumentResult.stdio(output, durationMs = t))
  }

  /**
   * Reports Healthy unconditionally, without checking the instrument manager.
   */
  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)
}
