package unnamed

import java.util.concurrent.ConcurrentHashMap
import com.typesafe.scalalogging.LazyLogging

/** Tracks per-provider availability from warmup, runtime and recheck observations.
  *
  * Health status:
  *   - Unconfigured: the tracker's caller reports that the feature is disabled.
  *   - Healthy: no tracked entry is currently `available = false`.
  *   - Degraded: at least one tracked entry is currently `available = false`.
  *
  * The keyed map persists for the lifetime of the tracker, so a provider recorded as down
  * stays down until a later observation records it as up again.
  *
  * Transition logging: UP→DOWN and DOWN→UP edges emit a single clear log; same-state writes
  * are silent.
  */
object ProviderHealthTracker {

  enum HealthStatus {
    case Unconfigured, Degraded, Healthy
  }

  enum ProviderKind {
    case Llm, Embedding
  }

  /** Origin of a recorded availability observation. */
  enum CheckSource {
    case Warmup, Runtime, Recheck

    /** Lower-case label used in log messages. */
    def sourceName: String = this match {
      case Warmup  => "warmup"
      case Runtime => "runtime"
      case Recheck => "recheck"
    }
  }

  /** Result of `recordCheck`: whether the observation was a transition to UP, to DOWN, or no
    * change.
    */
  enum ChangeKind {
    case NoChange, WentDown, WentUp
  }

  /** Health key. Equality is value-based so different model strings against the same provider
    * are tracked separately.
    */
  final case class Key(
    kind: ProviderKind,
    providerId: String,
    baseUrl: String,
    model: String
  ) {
    /**
     * The kind is not part of this string, so an Llm and an Embedding key with equal fields log
     * identically while being tracked separately.
     */
    def keyString: String = s"$providerId/$model@$baseUrl"
  }

  /** Immutable per-key record. */
  final case class Entry(
    available: Boolean,
    lastCheckedAtMillis: Long,
    lastSuccessAtMillis: Option[Long],
    lastError: Option[String],
    source: CheckSource,
    backend: String
  )
}

class ProviderHealthTracker extends LazyLogging {

  import ProviderHealthTracker.*

  private val entries = new ConcurrentHashMap[Key, Entry]()

  /** Record an availability observation and return the resulting `ChangeKind`. */
  def recordCheck(
    key: Key,
    available: Boolean,
    source: CheckSource,
    backend: String,
    error: Option[String] = None
  ): ChangeKind = {
    val now = System.currentTimeMillis()
    val (previous, newEntry) = entries.synchronized {
      val previous = Option(entries.get(key))
      // A null or empty backend keeps the previously stored one; on a first observation it stores
      // "".
      val resolvedBackend = if (backend != null && backend.nonEmpty) backend else previous.map(_.backend).getOrElse("")
      // A failure carries the last success time forward, and a success clears lastError.
      val newEntry = Entry(
        available = available,
        lastCheckedAtMillis = now,
        lastSuccessAtMillis = if (available) Some(now) else previous.flatMap(_.lastSuccessAtMillis),
        lastError = if (available) None else error,
        source = source,
        backend = resolvedBackend
      )
      entries.put(key, newEntry)
      (previous, newEntry)
    }

    val change = (previous, available) match {
      // A first-ever observation reports WentUp when available, but a first-ever failure reports
      // NoChange, so callers see no WentDown for a provider that was never up.
      case (None, true)                    => ChangeKind.WentUp
      case (Some(c), true) if !c.available => ChangeKind.WentUp
      case (Some(c), false) if c.available => ChangeKind.WentDown
      case _                               => ChangeKind.NoChange
    }

    previous match {
      case Some(c) if !c.available && newEntry.available =>
        logger.info(
          s"Provider '${key.keyString}' (${key.kind}, model '${key.model}') is back UP — source=${source.sourceName}, lastError was '${c.lastError.getOrElse("n/a")}'"
        )
      case Some(c) if c.available && !newEntry.available =>
        // Only the first 200 characters of the error are logged.
        logger.warn(
          s"Provider '${key.keyString}' (${key.kind}, model '${key.model}') went DOWN — source=${source.sourceName}, error='${error.map(_.take(200)).getOrElse("n/a")}'"
        )
      // First observations only log at debug, even when the returned change is WentUp.
      case None =>
        logger.debug(
          s"Provider '${key.keyString}' initial availability recorded: $available (source=${source.sourceName})"
        )
      case _ =>
        () // No state change — silent.
    }

    change
  }

  /** Read-only snapshot lookup. */
  def findEntry(key: Key): Option[Entry] =
    Option(entries.get(key))

  /** True iff the recorded entry for `key` is `available = false` AND was checked within
    * `windowMillis` of now.
    */
  def isRecentlyDown(key: Key, windowMillis: Long): Boolean =
    Option(entries.get(key)).exists { c =>
      // The comparison is strict, so a window of zero or less is never recently down.
      !c.available && System.currentTimeMillis() - c.lastCheckedAtMillis < windowMillis
    }

  /** Compute the health status from the entries of the given keys. Keys without an entry are
    * ignored.
    */
  def computeHealth(
    enabled: Boolean,
    primary: List[Key],
    secondary: List[Key]
  ): HealthStatus = {
    // Disabled wins over any recorded failures; with enabled and no matching entries (including
    // empty lists) the result is Healthy.
    if (!enabled) HealthStatus.Unconfigured
    else if ((primary ++ secondary).flatMap(findEntry).exists(!_.available)) HealthStatus.Degraded
    else HealthStatus.Healthy
  }

}
