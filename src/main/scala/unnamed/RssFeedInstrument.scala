/*
 * Fetches a configured RSS or Atom feed and returns its entries as JSON text. The metadata is
 * fixed from the config at construction. Each invoke reads the optional max_items and search
 * arguments. On the execution context it then opens a connection and a reader, truncates and
 * filters the entries, and builds a JSON object. The connection and reader are released in a
 * finally block, and failures become RSS_FETCH_FAILED error results.
 */
package unnamed

import com.rometools.rome.feed.synd.SyndFeed
import com.rometools.rome.io.{SyndFeedInput, XmlReader}
import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.InstrumentHelpers.*
import hefty.core.instrument.InstrumentOrigin.Dynamic
import hefty.core.instrument.{DynamicSource, *}
import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/**
 * A dynamic instrument that fetches and parses RSS/Atom feeds.
 *
 * Supports filtering by keyword and limiting the number of returned entries.
 * Uses ROME library for feed parsing.
 *
 * @param config The RSS feed instrument configuration
 */
class RssFeedInstrument(config: RssFeedConfig)
 extends Instrument with LazyLogging {

  override val name: String = config.name

  override val origin: InstrumentOrigin = Dynamic(DynamicSource.RssFeed(config.feedUrl))

  override val riskLevel: RiskLevel = config.riskLevel

  /**
   * Both inputs are optional, and the maximum timeout is twice the configured default, so a
   * timeoutMs of 5000 allows up to 10000.
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = config.name,
    category = InstrumentCategory.Network,
    description = config.description,
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = makeSchema(
      "max_items" -> prop("integer", "Maximum number of feed entries to return (overrides config default)"),
      "search" -> prop("string", "Filter entries by keyword (case-insensitive)")
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "description" -> Json.fromString("RSS feed data")
    ),
    sideEffects = List("network"),
    defaultTimeoutMs = config.timeoutMs,
    maxTimeoutMs = config.timeoutMs * 2,
    keywords = KeywordExtractor.rssKeywords(config)
  )

  logger.debug("Derived {} keywords for dynamic instrument '{}': {}", metadata.keywords.size: Any, name, metadata.keywords.mkString(", "))

  override def invoke(args: Json, context: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] = {
    // The start time is taken before the Future is scheduled, so the elapsed times in both the
    // success and failure paths include any wait for the execution context.
    val startTime = System.currentTimeMillis()
    // Config default can be overridden per invocation
    val maxItems = args.hcursor.get[Int]("max_items").toOption.getOrElse(config.maxItems)
    // A missing or non-string search gives None and turns filtering off; likewise, a non-integer
    // max_items falls back to the config default.
    val search = args.hcursor.get[String]("search").toOption

    Future {
      val connection = openConnection(config.feedUrl, context)

      // The nested handlers release only what exists so far: a failing XmlReader closes the
      // stream, and a failing getInputStream disconnects. Once the reader is built, the finally
      // block below owns cleanup.
      val reader = try {
        val stream = connection.getInputStream
        try new XmlReader(stream) catch {
          case e: Throwable =>
            try { stream.close() } catch { case _: Exception => () }
            throw e
        }
      } catch {
        case e: Throwable =>
          try { connection.disconnect() } catch { case _: Exception => () }
          throw e
      }
      try {
        val input = new SyndFeedInput()
        val feed: SyndFeed = input.build(reader)

        val feedTitle = Option(feed.getTitle).getOrElse("")
        val feedDescription = Option(feed.getDescription).getOrElse("")

        // Truncation happens before the search, so only the first maxItems entries are scanned;
        // with 50 entries, max_items 10 and a query, at most 10 can match.
        val entries = feed.getEntries

        // Limit entries
        val limitedEntries = if (entries.size > maxItems) {
          entries.subList(0, maxItems)
        } else {
          entries
        }

        // Apply search filter if provided
        val filteredEntries = search match {
          case Some(query) =>
            // Case-insensitive substring match over the title, description value and link joined
            // by spaces, skipping any that are null.
            val lowerQuery = query.toLowerCase
            limitedEntries.asScala.filter { entry =>
              val searchable = List(
                Option(entry.getTitle),
                Option(entry.getDescription).map(_.getValue),
                Option(entry.getLink)
              ).flatten.mkString(" ").toLowerCase
              searchable.contains(lowerQuery)
            }
          case None =>
            limitedEntries.asScala.toList
        }

        // Null fields become empty strings, and published uses Date.toString.
        val entriesJson = filteredEntries.toList map { entry =>
          Json.obj(
            "title" -> Json.fromString(Option(entry.getTitle).getOrElse("")),
            "link" -> Json.fromString(Option(entry.getLink).getOrElse("")),
            "description" -> Json.fromString(Option(entry.getDescription).map(_.getValue).getOrElse("")),
            "published" -> Json.fromString(Option(entry.getPublishedDate).map(_.toString).getOrElse(""))
          )
        }

        // entry_count is the size after truncation and filtering, not the feed's total.
        val json = Json.obj(
          "feed_title" -> Json.fromString(feedTitle),
          "feed_description" -> Json.fromString(feedDescription),
          "feed_url" -> Json.fromString(config.feedUrl),
          "entry_count" -> Json.fromInt(filteredEntries.size),
          "entries" -> Json.arr(entriesJson*)
        )

        val elapsed = System.currentTimeMillis() - startTime
        val text = extractStdioFromJson(json)
        InstrumentResult.stdio(text, durationMs = elapsed)
      } finally {
        // Close errors are swallowed so they cannot replace the result or an exception that is
        // already propagating.
        try { reader.close() } catch { case _: Exception => () }
        try { connection.disconnect() } catch { case _: Exception => () }
      }
    }.recover { case e =>
      val elapsed = System.currentTimeMillis() - startTime
      logger.debug(s"RSS feed instrument ${config.name} failed: ${e.getMessage}", e)
      errorTimed("RSS_FETCH_FAILED", e.getMessage, elapsed)
    }
  }

  /**
   * Reports healthy without contacting the feed.
   */
  override def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)
}
