/*
 * Derives up to twelve lowercase search keywords for prompt, RSS and MCP tool instruments. Fixed
 * seed words come first, then host names from a source URL, then tokens from the name, then tokens
 * from the description. Duplicates are dropped case-insensitively, keeping the first occurrence,
 * so earlier sources win when the cap cuts the list.
 */
package unnamed

import java.net.URI
import java.util.Locale
import scala.util.Try

object KeywordExtractor {

  private val MaxKeywords = 12

  def promptKeywords(prompt: PromptInstrumentConfig): List[String] =
    buildKeywords(
      seed = List("prompt"),
      source = None,
      name = prompt.name,
      description = prompt.description
    )

  def rssKeywords(feed: RssFeedConfig): List[String] =
    buildKeywords(
      seed = List("rss", "feed"),
      source = Some(feed.feedUrl),
      name = feed.name,
      description = feed.description
    )

  def mcpToolKeywords(endpoint: McpEndpoint, tool: McpTool): List[String] =
    buildKeywords(
      seed = Nil,
      source = Some(endpoint.url),
      name = tool.name,
      description = tool.description.filter(_.trim.nonEmpty).getOrElse(defaultMcpDescription(tool))
    )

  private def defaultMcpDescription(tool: McpTool): String =
    s"MCP tool: ${tool.name}"

  def buildKeywords(
      seed: List[String],
      source: Option[String],
      name: String,
      description: String
  ): List[String] =
    // Seeds and host keywords skip the length and stop-word filter and are never dropped by it.
    distinctKeywords(seed ++ source.toList.flatMap(uriKeywords) ++ tokenize(name) ++ tokenize(description))
      .take(MaxKeywords)

  private def uriKeywords(source: String): List[String] =
    Try(parseUri(source)).toOption
      .flatMap(uri => Option(uri.getHost))
      .map(_.toLowerCase(Locale.ROOT))
      .filter(_.nonEmpty)
      .map { host =>
        val stripped = host.stripPrefix("www.")
        List(stripped, stripped.takeWhile(_ != '.'))
      }
      .getOrElse(Nil)

  private def parseUri(value: String): URI =
    new URI(value.trim)

  private def tokenize(value: String): List[String] =
    if (value == null || value.trim.isEmpty) {
      Nil
    } else {
      // "getUserProfile v2" splits into "get", "User", "Profile" and "v2"; after lowercasing,
      // "get" is a stop word and "v2" is too short, leaving "user" and "profile".
      distinctKeywords(
        value
          .trim
          .split("[^A-Za-z0-9]+")
          .toList
          .flatMap(_.split("(?<=[a-z])(?=[A-Z])"))
          .map(_.toLowerCase(Locale.ROOT))
          .filter(word => word.length >= 3 && !StopWords.contains(word))
      )
    }

  private def distinctKeywords(keywords: List[String]): List[String] =
    // Prepends to the accumulator and reverses once at the end, so input order is kept.
    keywords.foldLeft((List.empty[String], Set.empty[String])) {
      case ((acc, seen), keyword) =>
        val normalized = keyword.toLowerCase(Locale.ROOT)
        if (seen.contains(normalized)) {
          (acc, seen)
        } else {
          (keyword :: acc, seen + normalized)
        }
    }._1.reverse

  private val StopWords: Set[String] = Set(
    "the", "a", "an", "and", "or", "of", "for", "to", "in", "on", "at", "by",
    "with", "from", "into", "via", "per", "as", "is", "are", "was", "were", "be",
    "been", "this", "that", "these", "those", "it", "its", "use", "using", "used",
    "new", "all", "any", "get", "set"
  )
}
