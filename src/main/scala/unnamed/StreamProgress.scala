package unnamed

import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}

/** Mutable progress counters for a streaming response. Every field is `@volatile`/atomic so readers on
  * other threads observe updates without locks. Timestamps are stored as epoch-ms.
  */
final class StreamProgress {
  val dataLines: AtomicLong = new AtomicLong(0L)

  val chunksEmitted: AtomicLong = new AtomicLong(0L)

  val contentChars: AtomicLong = new AtomicLong(0L)

  val thinkingChars: AtomicLong = new AtomicLong(0L)

  /**
   * Zero means no event yet; millisSinceLastEvent relies on this to return -1.
   */
  val lastEventAtMs: AtomicLong = new AtomicLong(0L)

  val terminalSeen: AtomicBoolean = new AtomicBoolean(false)

  @volatile var finishReason: Option[String] = None

  val firstEventAtMs: AtomicLong = new AtomicLong(0L)

  val lastProgressLogAtMs: AtomicLong = new AtomicLong(0L)

  @volatile var requestId: Option[String] = None

  /**
   * Fixed at construction, so elapsedMs counts from creation, not from the first event.
   */
  val startedAtMs: Long = System.currentTimeMillis()

  // Mark the terminal event as seen.
  def markTerminal(): Unit = {
    // Never cleared here; once set, the stream stays terminal.
    terminalSeen.set(true)
  }

  // Render finish_reason as a loggable string — Some("stop") / None.
  def describeFinishReason: String = finishReason.map(s => s"Some(\"$s\")").getOrElse("None")

  // Milliseconds since the last event, or -1 if no event has arrived yet.
  def millisSinceLastEvent: Long = {
    val last = lastEventAtMs.get()
    if (last == 0L) -1L else System.currentTimeMillis() - last
  }

  def elapsedMs: Long = System.currentTimeMillis() - startedAtMs
}
