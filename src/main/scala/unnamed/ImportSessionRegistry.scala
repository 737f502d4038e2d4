package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.{Duration, Instant}
import java.util.Set
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*

/** In-memory tracking for imports.
  *
  *   - `importedFingerprints` – per session, the content fingerprints that have already been imported.
  *   - A per-session tail `Future[Unit]` used as a mutex: each request chains onto the previous tail, so imports into
  *     the same session (`key`) run strictly one-at-a-time, in arrival order, while requests for *different* sessions
  *     run concurrently. The tail swap is made atomic by holding `tailsLock`.
  *
  * Acts as a mutable in-memory lock table. One shared instance is owned by RegistryDefaults.
  *
  * @param ttl
  *   how long a session may stay idle before it is swept (24 hours for the shared instance)
  * @param maxSessions
  *   the cap on tracked sessions (LRU-by-lastTouched eviction beyond this)
  * @param clock
  *   a time source
  */
final class ImportSessionRegistry(ttl: Duration, maxSessions: Int, clock: () => Instant) extends LazyLogging {

  final class ImportSession(val key: String) {
    val importedFingerprints: Set[String] = ConcurrentHashMap.newKeySet[String]()
    @volatile var lastTouched: Instant    = clock()
  }

  private val sessions  = new ConcurrentHashMap[String, ImportSession]
  private val tails     = new ConcurrentHashMap[String, Future[Unit]]
  private val tailsLock = new Object

  @volatile private var lastSweepAt: Instant = clock()

  /** Whether this session has already imported the given content fingerprint. Refreshes the session's timestamp but
    * does not record the fingerprint.
    */
  def hasImportedFingerprint(key: String, fingerprint: String): Boolean =
    Option(sessions.get(key)).exists { session =>
      session.lastTouched = clock()
      session.importedFingerprints.contains(fingerprint)
    }

  /** Run each import body exclusively: when one completes, the next begins, in arrival order. The returned future fails
    * if the body fails, but a failed body never blocks the session behind it.
    */
  def runImport[A](key: String, body: () => Future[A])(implicit ec: ExecutionContext): Future[A] = {
    // Completed when this request's body finishes, whatever the outcome; the next request for the
    // key waits on it.
    val tail = Promise[Unit]()
    val wait = runExclusive(swapTail(key, tail))
    if (!wait.isCompleted) logger.debug("Import request for session {} is queued behind an in-flight request", key)
    touchSession(key)
    // A body that throws is caught by flatMap and surfaces as a failed result.
    val result = wait.flatMap(_ => body())
    // Completing on failure as well keeps a failed body from stalling later requests.
    result.onComplete(_ => tail.success(()))
    result
  }

  /** Run `f` with the tails lock held, so checking a tail's state and removing it happen atomically. */
  private def runExclusive[A](f: => A): A =
    tailsLock.synchronized(f)

  /** Returns the existing tail (or a completed future if there is none) and puts `tail`'s future in its place. */
  private def swapTail(key: String, tail: Promise[Unit]): Future[Unit] = {
    // With no tail on record, the request starts at once.
    val wait = Option(tails.get(key)).getOrElse(Future.successful(()))
    // Read and put happen under tailsLock, so two concurrent requests never get the same
    // predecessor.
    tails.put(key, tail.future)
    wait
  }

  /** Find-or-create the session's state, refreshing its LRU timestamp, and amortize a sweep when warranted. The sweep
    * runs *before* the lookup, so the session returned here is never one the sweep has just removed.
    */
  def touchSession(key: String): ImportSession = {
    val now = clock()
    // The interval check limits time-based sweeps to one per minute with the shared settings.
    if (sessions.size() > maxSessions || now.toEpochMilli - lastSweepAt.toEpochMilli >= RegistryDefaults.SweepIntervalMs)
      sweepExpired(now)
    val session = sessions.computeIfAbsent(key, k => new ImportSession(k))
    session.lastTouched = now
    session
  }

  /** Evict every session idle longer than the TTL, then LRU-evict down to `maxSessions`. Runs inline on the touch
    * path, and only when the session map is over capacity or the sweep interval has elapsed.
    */
  private def sweepExpired(now: Instant): Unit = {
    lastSweepAt = now
    val cutoff = now.minus(ttl)
    // ConcurrentHashMap iterators tolerate removal during iteration.
    sessions.values().asScala.filter(_.lastTouched.isBefore(cutoff)).foreach(evictSession)
    val excess = sessions.size() - maxSessions
    if (excess > 0)
      // toList snapshots the values before sorting; the oldest lastTouched are evicted first.
      sessions
        .values()
        .asScala
        .toList
        .sortBy(_.lastTouched.toEpochMilli)
        .take(excess)
        .foreach(evictSession)
  }

  /**
   * Two-argument remove returns false if the session was already removed, so it is discarded only
   * once.
   */
  private def evictSession(session: ImportSession): Unit = if (sessions.remove(session.key, session)) {
    // Removing the tail mutates `tails`, doing it under `tailsLock` keeps the completed-check and the removal atomic
    logger.debug("Discarding import session {} (expired or evicted)", session.key)
    runExclusive {
      // An in-flight tail is kept so requests already chained behind it still queue.
      if (Option(tails.get(session.key)).exists(_.isCompleted)) tails.remove(session.key): Unit
    }
  }

}

object ImportSessionRegistry {

  /** Lower-case hex SHA-256 of `scope`, a zero byte, then `content`. */
  def digest(scope: String, content: String): String = {
    // A fresh instance per call, as MessageDigest is not thread-safe.
    val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
    digest.update(scope.getBytes(StandardCharsets.UTF_8))
    // The separator keeps ("ab","c") and ("a","bc") distinct, unless scope itself contains U+0000.
    digest.update(0.toByte)
    // Thirty-two digest bytes give 64 hex characters.
    digest.digest(content.getBytes(StandardCharsets.UTF_8)).map(b => "%02x".format(b & 0xff)).mkString
  }

}
