package unnamed

import hefty.core.platform.PlatformLogBuffer.AggregatedLogEntry
import io.circe.Json
import PlatformClient.PlatformRateLimited.{Reason as RateLimitReason}

/** Batching and JSON formatting of aggregated platform logs. */
      object PlatformLogBatcher:

        /** Alias for [[PlatformClient.PlatformRateLimited]]. */
        val PlatformRateLimited = PlatformClient.PlatformRateLimited

        /** Alias for [[PlatformClient.PlatformPayloadTooLarge]]. */
        val PlatformPayloadTooLarge = PlatformClient.PlatformPayloadTooLarge

        /** Default max entries per batch. */
        private val MaxBatchEntries: Int = 100

        /** Default max serialized characters per batch */
        private val MaxBatchSerializedChars: Int = 900_000

        /** Format the rate limit error message from platform HTTP error parts.
          *
          *   - Includes retry duration in seconds when present
          *   - Falls back to base message when duration is absent
          */
        def formatRateLimitMessage(duration: Option[Long], baseMessage: String): String =
            "Platform API error 429: " + baseMessage + duration.fold("")(d => s" (retry after ${d} seconds)")

        /** Convert a batch of log entries to the platform API format.
          *
          * Each entry's stack trace is written under `contextFieldName`.
          */
        def logsToJson(logs: List[AggregatedLogEntry], contextFieldName: String): Json =

          // A top-level version sits beside each entry's own version field.
          Json.obj(
            "version" -> Json.fromString(BuildInfo.getVersion),
            "logs" -> Json.fromValues(logs.map(l => entryToJson(l, contextFieldName))),
          )

        private def entryToJson(l: AggregatedLogEntry, contextFieldName: String): Json =

          // An absent stack trace is written as JSON null under the context key, so the key is
          // never dropped.
          Json.obj(
            "level" -> Json.fromString(l.level),
            "logger" -> Json.fromString(l.logger),
            "message" -> Json.fromString(l.message),
            contextFieldName -> l.stackTrace.fold(Json.Null)(Json.fromString),
            "version" -> Json.fromString(l.version),
            "firstSeen" -> Json.fromString(l.firstSeen.toString),
            "lastSeen" -> Json.fromString(l.lastSeen.toString),
            "count" -> Json.fromInt(l.count),
          )

        /** Chunk logs into batches that stay within both platform limits.
          *
          * Uses a single pass, measuring each entry's serialized size as it goes, so batching
          * stays linear in the number of aggregated logs.
          */
        def batchLogs(logs: List[AggregatedLogEntry]): List[List[AggregatedLogEntry]] =
          val builder = List.newBuilder[List[AggregatedLogEntry]]
          var currentBuilder = List.newBuilder[AggregatedLogEntry]
          var currentCount = 0
          var currentSize = 0

          def flushCurrent(): Unit =
            val batch = currentBuilder.result()
            if batch.nonEmpty then builder += batch

            currentBuilder = List.newBuilder[AggregatedLogEntry]
            currentCount = 0
            currentSize = 0

          logs.foreach { entry =>
            // Size is the compact JSON character count with the key "context", whatever field name
            // logsToJson later receives.
            val entrySize = entryToJson(entry, "context").noSpaces.length
            val fitsCurrentBatch =
              // An empty batch accepts any entry, so an entry over 900,000 chars forms its own
              // batch instead of looping or being dropped. The 101st entry always starts a new
              // batch.
              currentCount < MaxBatchEntries && (currentCount == 0 || currentSize + entrySize <=
                MaxBatchSerializedChars)

            // Flushing before adding makes the rejected entry the first one of the next batch.
            if !fitsCurrentBatch then flushCurrent()

            currentBuilder += entry
            currentCount += 1
            currentSize += entrySize
          }

          // This emits the last partial batch. flushCurrent skips empty batches, so empty input
          // yields an empty list.
          flushCurrent()
          builder.result()

        /** Extract the `error` field value from a JSON response body. */
        def parseErrorField(json: Json): Option[String] =
          // A missing or non-string error field yields None.
          json.hcursor.get[String]("error").toOption

        /** Parse a limit type string into a RateLimitReason. */
        def parseLimitType(limitType: String): RateLimitReason =
          // Matching is exact and case-sensitive. Any other string maps to Unknown.
          limitType match
            case "DAILY_LIMIT" => RateLimitReason.DailyLimit
            case "RATE_LIMITED" => RateLimitReason.RateLimited
            case "CREDIT_LIMIT_EXCEEDED" => RateLimitReason.CreditExhausted
            case _ => RateLimitReason.Unknown
      end PlatformLogBatcher
