package hefty.core.platform

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import scala.jdk.CollectionConverters.*

/** Thread-safe, in-memory aggregation buffer for WARN and ERROR log records.
  *
  * Gotchas:
  *   - Prevent unbounded growth of buffer to avoid memory leak
  */
object PlatformLogBuffer {

  private case class LogKey(
      level: String,
      logger: String,
      message: String,
      throwableClass: String,
      topFrame: String
  )
  private[platform] class BufferedLogEntry(
      val level: String,
      val logger: String,
      val message: String,
      val stackTrace: Option[String],
      val version: String,
      @volatile var firstSeen: Instant,
      @volatile var lastSeen: Instant,
      // Starts at 1 for the initial occurrence.
      val count: AtomicInteger = new AtomicInteger(1)
  )

  /** Structured exception data extracted from logback's IThrowableProxy.
    *
    * Encapsulates the raw material for the log key without coupling
    * PlatformLogBuffer to logback APIs.
    */
  final private[platform] case class ThrowableCapture(
      throwableClass: String,
      topFrame: String,
      stackTrace: String
  )

  /** Maximum stack trace length in characters retained per entry.
    *
    * When exceeded, head is preserved and a truncation marker is appended.
    */
  private val MaxStackTraceChars = 16384

  private val TruncationMarker = "... [truncated]"

  /** Maximum number of distinct error keys retained per log level.
    *
    * When exceeded for a given level, new keys at that level are dropped
    * while existing keys continue aggregating counts. ERROR and WARN each
    * get an independent cap, so one flood does not starve the other.
    */
  private val MaxKeysPerLevel = 1000

  /** Aggregated entries keyed by level, logger, message, throwable class and top frame. */
  private val buffer = new ConcurrentHashMap[LogKey, BufferedLogEntry]()

  /** @param stackTrace captured throwable details; omitted when the message has no throwable.
   */
  def record(
      level: String,
      logger: String,
      message: String,
      instant: Instant,
      stackTrace: Option[PlatformLogBuffer.ThrowableCapture] = None,
      version: String = unnamed.BuildInfo.getVersion
  ): Unit = {
    // Events without a throwable key on "" for class and frame. The same message logged once with
    // an exception and once without therefore yields two entries.
    val key = LogKey(level, logger, message, stackTrace.fold("")(_.throwableClass), stackTrace.fold("")(_.topFrame))
    buffer.computeIfPresent(
      key,
      (_: LogKey, existing: PlatformLogBuffer.BufferedLogEntry) => {
        mergeInto(
          existing,
          incomingFirstSeen = instant,
          incomingLastSeen = instant,
          incomingCount = 1
        )
        existing
      }
    ) match {
      case _: PlatformLogBuffer.BufferedLogEntry => // merged while the entry was still in the map
      case null =>
        // The cap gates only new keys; an existing key merges in the branch above however full its
        // level is. The count is a scan over all current keys.
        if (levelCount(level) < MaxKeysPerLevel) {
          val truncated = stackTrace.map(capture => truncateStackTrace(capture.stackTrace))
          val fresh = PlatformLogBuffer.BufferedLogEntry(
            level,
            logger,
            message,
            truncated,
            version,
            instant,
            instant
          )
          // Two threads can both see null for the same key; putIfAbsent picks one entry, and the
          // other thread records its single occurrence again, merging it into the winner.
          buffer.putIfAbsent(key, fresh) match {
            case null     => // We won the race — our entry is in the map
            case _: PlatformLogBuffer.BufferedLogEntry =>
              // Another thread won — merge our event into the winner while it is in the map.
              record(level, logger, message, instant, stackTrace, version)
          }
        }
      // else: level capacity exceeded — drop new key
    }
  }

  private def levelCount(level: String): Int = {
    var count = 0
    for (key <- buffer.keySet().asScala) {
      if (key.level == level) count += 1
    }
    count
  }

  /** Re-merge previously-drained entries. */
  def requeue(failed: List[PlatformLogBuffer.AggregatedLogEntry]): Unit = {
    failed.foreach { entry =>
      // Rebuilding the key from the drained fields lets a requeued entry merge with events
      // recorded since the drain.
      val key = LogKey(entry.level, entry.logger, entry.message, entry.throwableClass, entry.topFrame)
      buffer.get(key) match {
        case existing: PlatformLogBuffer.BufferedLogEntry =>
          mergeInto(
            existing,
            incomingFirstSeen = entry.firstSeen,
            incomingLastSeen = entry.lastSeen,
            incomingCount = entry.count
          )
        case null =>
          // Key cap check only when creating a new entry — existing keys still merge freely
          if (levelCount(entry.level) < MaxKeysPerLevel) {
            // Truncating an already truncated trace gives the same string back, so requeueing
            // never stacks markers.
            val truncated = entry.stackTrace.map(truncateStackTrace)
            val fresh = PlatformLogBuffer.BufferedLogEntry(
              level = entry.level,
              logger = entry.logger,
              message = entry.message,
              stackTrace = truncated,
              version = entry.version,
              firstSeen = entry.firstSeen,
              lastSeen = entry.lastSeen,
              count = new AtomicInteger(entry.count)
            )
            // Same race as in record, but the loser merges the whole requeued count and time
            // range.
            val prior = buffer.putIfAbsent(key, fresh)
            if (prior != null) {
              mergeInto(prior, entry.firstSeen, entry.lastSeen, entry.count)
            }
          }
          // else: level capacity exceeded — drop
      }
    }
  }

  /** Merge incoming aggregation state into an existing BufferedLogEntry.
    *
    * Incoming count is added atomically to the existing counter; firstSeen and
    * lastSeen are widened to cover the incoming range.
    */
  private def mergeInto(
      existing: PlatformLogBuffer.BufferedLogEntry,
      incomingFirstSeen: Instant,
      incomingLastSeen: Instant,
      incomingCount: Int
  ): Unit = {
    // A count of zero or less adds nothing, yet the time range below still widens.
    if (incomingCount > 0) {
      existing.count.addAndGet(incomingCount)
    }

    // firstSeen only ever moves earlier and lastSeen only later.
    existing.synchronized {
      if (incomingFirstSeen.isBefore(existing.firstSeen)) {
        existing.firstSeen = incomingFirstSeen
      }

      if (incomingLastSeen.isAfter(existing.lastSeen)) {
        existing.lastSeen = incomingLastSeen
      }
    }
  }

  /** Truncate stack trace to MaxStackTraceChars, preserving head and appending marker. */
  private def truncateStackTrace(trace: String): String = {
    // A 20,000-character trace becomes its first 16,384 characters, a newline and the marker:
    // 16,400 characters.
    if (trace.length <= MaxStackTraceChars) trace
    else trace.take(MaxStackTraceChars) + "\n" + TruncationMarker
  }

  case class AggregatedLogEntry(
      level: String,
      logger: String,
      message: String,
      stackTrace: Option[String],
      version: String,
      firstSeen: Instant,
      lastSeen: Instant,
      count: Int,
      /** Exception class from logback IThrowableProxy. Empty when no throwable. */
      throwableClass: String,
      /** Top stack frame from logback IThrowableProxy. Empty when no throwable. */
      topFrame: String
  )

  def drain(): List[PlatformLogBuffer.AggregatedLogEntry] = {
    // Move every entry out of the map through the iterator; record() calls that
    // arrive after an entry was removed start a fresh entry for the next drain.
    val pairs = new java.util.ArrayList[(LogKey, PlatformLogBuffer.BufferedLogEntry)]()
    val iter = buffer.entrySet().iterator()
    while (iter.hasNext) {
      val entry = iter.next()
      pairs.add((entry.getKey, entry.getValue))
      // Removing through the iterator of a ConcurrentHashMap is allowed while other threads write
      // to the map.
      iter.remove()
    }
    val builder = List.newBuilder[PlatformLogBuffer.AggregatedLogEntry]
    // Counts and times are read only after every key is removed, so merges that reach a removed
    // entry before this loop still show up here.
    for ((key, entry) <- pairs.asScala) {
      builder += PlatformLogBuffer.AggregatedLogEntry(
        level = entry.level,
        logger = entry.logger,
        message = entry.message,
        stackTrace = entry.stackTrace,
        version = entry.version,
        firstSeen = entry.firstSeen,
        lastSeen = entry.lastSeen,
        count = entry.count.get(),
        throwableClass = key.throwableClass,
        topFrame = key.topFrame
      )
    }
    builder.result()
  }
}
