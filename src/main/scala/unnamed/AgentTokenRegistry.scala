/*
 * Keeps short-lived agent tokens in memory, keyed by the SHA-256 hex of the raw token, plus a
 * reverse index from activity ID to hash so a token can be revoked by activity. `issue` stores a
 * new entry and hands back the raw value. `lookupToken` hashes what it is given and returns the
 * entry only while it is unexpired. `revoke` removes an entry through the index. A daemon
 * scheduled thread sweeps out expired entries every 60 seconds, first after 60 seconds.
 */
package unnamed

import java.time.Instant
import java.util.concurrent.*

import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

import com.typesafe.scalalogging.LazyLogging
import unnamed.AgentModels.AgentToken

object AgentTokenRegistry extends LazyLogging:

  /** Map from token hash to AgentToken. */
  private val tokens = new ConcurrentHashMap[String, AgentToken]()

  /** Reverse index: activity ID -> token hash, for revocation/cleanup. */
  private val activityIndex = new ConcurrentHashMap[String, String]()

  def tokenTtl: FiniteDuration = 10.minutes

  private def createSweeperThread(runnable: Runnable): Thread =
    val t = Thread(runnable, "agent-token-sweeper")
    t.setDaemon(true)
    t

  /**
   * The daemon flag on the sweeper thread lets the JVM exit without this executor being shut down.
   */
  private val sweeper = Executors.newSingleThreadScheduledExecutor(r => createSweeperThread(r))

  private def evictExpired(): Unit =
    val now     = Instant.now()
    // Expired entries are collected into a list first, so removals happen after the scan of the
    // map's values.
    val expired = tokens.values().asScala.filter(_.expiresAt.isBefore(now)).toList
    expired.foreach { token =>
      tokens.remove(token.tokenHash)
      // The two-argument remove drops the index entry only if it still points at this hash, so a
      // newer token issued for the same activity keeps its index entry.
      activityIndex.remove(token.activityId, token.tokenHash)
    }
    if expired.nonEmpty then logger.debug(s"Evicted ${expired.size} expired agent token(s)")

  sweeper.scheduleAtFixedRate(() => evictExpired(), 60, 60, TimeUnit.SECONDS)

  /** Issues a token for the activity's instrument calls and returns the raw token; only its hash is kept. */
  def issue(activityId: String, publicKey: String): String =
    val raw  = TokenUtils.generateToken()
    val hash = TokenUtils.sha256Hex(raw)
    val now  = Instant.now()
    tokens.put(hash, AgentToken(raw, hash, activityId, publicKey, now, now.plusMillis(tokenTtl.toMillis)))
    activityIndex.put(activityId, hash)
    raw

  def revoke(activityId: String): Unit = Option(activityIndex.remove(activityId)).foreach { hash =>
    tokens.remove(hash)
    logger.debug(s"Revoked agent token for activity $activityId")
  }

  def lookupToken(rawToken: String): Option[AgentToken] =
    val hash = TokenUtils.sha256Hex(rawToken)
    // Expiry is checked here too, because a token issued at t expires at t+600 s but can stay in
    // the map up to 60 s longer until the next sweep.
    Option(tokens.get(hash)).filter(_.expiresAt.isAfter(Instant.now()))
