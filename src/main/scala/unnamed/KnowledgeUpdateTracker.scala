package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}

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
