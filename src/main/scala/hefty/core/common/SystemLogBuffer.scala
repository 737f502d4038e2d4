package hefty.core.common

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import scala.collection.mutable

/** Thread-safe ring buffer that captures recent system log entries. */
object SystemLogBuffer:

  final case class LogEntry(
    timestamp:  Instant,
    level:      String,
    logger:     String,
    message:    String,
    activityId: Option[String],
  )

  private val MaxCapacity = 2000
  private val lock = ReentrantLock()
  private val buffer = AtomicReference(new Array[Any](MaxCapacity))
  private val head = AtomicReference(Array(0, 0)) // [head, count]

  // Per-activity log trails: keep last N entries per activity execution
  private val PerActivityCapacity = 500
  private val MaxTrackedActivities = 256

  private class ActivityTrail:
    val entries: mutable.ArrayDeque[LogEntry] = mutable.ArrayDeque[LogEntry]()
    var lastWrite: Instant = Instant.EPOCH

  private val activityTrails = mutable.HashMap[String, ActivityTrail]()

  def record(
    level:      String,
    logger:     String,
    message:    String,
    timestamp:  Instant,
    activityId: Option[String],
  ): Unit =
    val entry = LogEntry(timestamp, level, logger, message, activityId)

    // One lock guards both the ring and the trails map, because neither structure is thread-safe
    // on its own.
    lock.lock()
    try
      val buf   = buffer.get()
      val state = head.get()
      val idx   = state(0)
      var count = state(1)

      buf(idx) = entry
      val newIdx = (idx + 1) % MaxCapacity
      // Once full, the count stays at 2000 and the slot at idx, which holds the oldest entry, is
      // overwritten.
      if count < MaxCapacity then count += 1
      head.set(Array(newIdx, count))

      // Track per-activity trail
      activityId.foreach(aid => appendTrail(aid, entry))
    finally
      lock.unlock()

  // Must be called while holding the lock
  private def appendTrail(aid: String, entry: LogEntry): Unit =
    val trail = activityTrails.get(aid) match
      case Some(t) => t
      case None =>
        // Evict oldest trail if at capacity
        if activityTrails.size >= MaxTrackedActivities then
          // Evicts the trail with the oldest event timestamp by scanning all trails. This happens
          // only when a new id arrives with 256 already tracked.
          val oldest = activityTrails.minBy(_._2.lastWrite)._1
          activityTrails.remove(oldest)
        val t = ActivityTrail()
        activityTrails(aid) = t
        t

    trail.entries.append(entry)
    // Keeps at most 500 entries per activity by dropping the oldest one.
    if trail.entries.size > PerActivityCapacity then trail.entries.removeHead()
    // Uses the event's own timestamp rather than the current time, so eviction order follows event
    // times.
    trail.lastWrite = entry.timestamp

  // ── Level parsing ──────────────────────────────────────────────────────────

  private val LevelRanks: Map[String, Int] = Map(
    "TRACE" -> 0,
    "DEBUG" -> 1,
    "INFO"  -> 2,
    "WARN"  -> 3,
    "ERROR" -> 4,
  )

  /** Parse a level string ("info", "WARN", etc.) into a normalized uppercase level. */
  def parseLevel(s: String): Option[String] =
    val upper = s.trim.toUpperCase
    // Returns the trimmed uppercase form, so " info " becomes "INFO".
    LevelRanks.get(upper).map(_ => upper)

  /** Check if `actual` level meets the `minimum` threshold. */
  def meetsMinimumLevel(actual: String, minimum: String): Boolean =
    (LevelRanks.get(actual.toUpperCase), LevelRanks.get(minimum.toUpperCase)) match
      case (Some(a), Some(m)) => a >= m
      // Pass-through also applies when the minimum itself is unrecognised.
      case _                  => true // unknown levels pass through

  private def collect(f: LogEntry => Boolean): List[LogEntry] =
    lock.lock()
    try
      val buf = buffer.get()
      val state = head.get()
      val count = state(1)
      // While the ring is not full, entries sit in slots 0 to count-1. Once full, the next write
      // slot holds the oldest entry.
      val headIdx = if count < MaxCapacity then 0 else state(0)
      val builder = List.newBuilder[LogEntry]
      var i = 0
      while i < count do
        val idx = (headIdx + i) % MaxCapacity
        buf(idx) match
          case e: LogEntry if f(e) => builder += e
          case _                   => ()
        i += 1
      builder.result()
    finally
      lock.unlock()

  private def tailOf(list: List[LogEntry], n: Int): List[LogEntry] =
    // A zero or negative n yields an empty list.
    if list.size <= n then list else list.takeRight(n)

  /** Return the N most recent log entries, optionally filtered by minimum level. */
  def recent(n: Int, minimumLevel: Option[String] = None): List[LogEntry] =
    tailOf(collect(e => minimumLevel.forall(meetsMinimumLevel(e.level, _))), n)

  /** Return the N most recent log entries for a specific activity execution,
    * optionally filtered by minimum level. */
  def recentForActivity(activityId: String, n: Int, minimumLevel: Option[String] = None): List[LogEntry] =
    lock.lock()
    try
      tailOf(
        activityTrails.get(activityId).map(_.entries.toList.filter(e => minimumLevel.forall(meetsMinimumLevel(e.level, _)))).getOrElse(Nil),
        n
      )
    finally
      lock.unlock()
