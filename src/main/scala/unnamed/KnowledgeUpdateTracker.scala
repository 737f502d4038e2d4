package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}

object KnowledgeUpdateTracker extends LazyLogging:

  private[unnamed] val latestUpdates = ConcurrentHashMap[String, KnowledgeEvents.KnowledgeUpdatedEvent]()
  val pendingLatches = ConcurrentHashMap[String, CountDownLatch]()

  def markPending(conversationId: String): Unit =
    // putIfAbsent keeps any existing latch, so marking twice never replaces one a caller may
    // already wait on.
    pendingLatches.putIfAbsent(conversationId, new CountDownLatch(1))

  /**
   * True while any latch exists for the id, even if it has already counted down.
   */
  def isPending(conversationId: String): Boolean =
    pendingLatches.containsKey(conversationId)

  /**
   * Blocks up to timeoutMs for the conversation's pending update to count down. True when it did,
   * or when nothing is pending; false on timeout.
   */
  def awaitCompletion(conversationId: String, timeoutMs: Long): Boolean =
    Option(pendingLatches.get(conversationId)) match
      case Some(latch) => latch.await(timeoutMs, TimeUnit.MILLISECONDS)
      case None        => true
