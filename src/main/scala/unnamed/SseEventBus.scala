package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.Done
import org.apache.pekko.NotUsed
import org.apache.pekko.http.scaladsl.model.sse.ServerSentEvent
import org.apache.pekko.stream.{Materializer, OverflowStrategy}
import org.apache.pekko.stream.scaladsl.{Source, SourceQueueWithComplete}

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * SSE Domain Event Bus
 *
 * Transforms domain events from producers into sse and broadcast them
 * to UI for consumption.
 * Each subscriber gets a source that receives domain events as ServerSentEvents.
 */
class SseEventBus(materializer: Materializer) extends LazyLogging {

  /** Capacity of each subscriber's offer queue. */
  private val SubscriberQueueSize = 256

  /** Backlog size at which a lagging subscriber emits a rate-limited DEBUG log. */
  private val BacklogWarnThreshold = 1024

  /** Coalesced-frame CHARACTER size at which a lagging subscriber emits a rate-limited DEBUG log. */
  private val CoalescedChunkWarnChars = 64 * 1024

  /** Monotonic id generator for subscribers */
  private val subscriberIdGen = new AtomicLong(0L)

  /** Registry of subscribers keyed by Long ID (the key doubles as the subscriber ID for unsubscribing). */
  private val subscribers = new ConcurrentHashMap[Long, Subscriber]()

  /**
   * Execution context for the callbacks the bus itself registers (`queue.watchCompletion.onComplete`,
   * `queue.offer onComplete`): the materializer's own context.
   */
  private lazy val busEc: ExecutionContext = {
    materializer.executionContext
  }

  logger.info("SSE EventBus initialized")

  /**
   * Publish an activity event to the subscribers resolved for `publicKey`
   * Transform to ServerSentEvent.
   *
   * Coalescing: [[Subscriber.enqueue]] merges a chunk into the trailing queued
   * Chunk for the same `(activityId, conversationId, phase)` instead of appending, so a
   * slow consumer does not build a backlog of small deltas.
   */
  def publishActivity(u: ActivityNotification, publicKey: String): Future[Done] = {

    // scala-logging only builds this message, and so only runs the subscriberCount scan, when
    // DEBUG is enabled.
    logger.debug(s"Publishing scoped SSE activity event type=${u.name} owner=${publicKey.take(8)} to ${subscriberCount(publicKey)} " +
      s"subscriber(s) of that owner")
    subscribers.values.forEach { sub =>
      if (sub.publicKey == publicKey) {
        val ctx = u match {
          // Pending is an inner type of each Subscriber, so the frame is built per subscriber
          // rather than once for all of them.
          case chunk: ChunkNotification => sub.Pending.Chunk(chunk, publicKey)
          case _ => sub.Pending.Atomic(ServerSentEvent(
            SseEventBus.withOwnerKey(u.asJson, publicKey).noSpaces,
            eventType = Some("activity"),
          ))
        }
        // backlog is a plain ArrayDeque shared by publisher threads and the drain callbacks on
        // busEc, so every change to it happens under the subscriber's lock.
        sub.lock.synchronized {
          sub.enqueue(ctx)
          sub.warnIfBacklogLarge()
        }
        // Called after the lock is released so that the offer is started outside the synchronized
        // block.
        sub.scheduleOffer()
      }
    }
    // Completes at once; Done means the frame was queued in each backlog, not that it was
    // delivered.
    Future.successful(Done)
  }

  /**
   * Publish an initiative event to the subscribers resolved for `publicKey`
   * Transform to ServerSentEvent
   */
  def publishInitiative(h: InitiativeNotification, publicKey: String): Future[Done] = {
    val event = ServerSentEvent(
      SseEventBus.withOwnerKey(h.asJson, publicKey).noSpaces,
      eventType = Some("initiative"),
    )

    logger.debug(s"Publishing scoped SSE initiative event initiativeId=${h.typeName} owner=${publicKey.take(8)} to ${subscriberCount(publicKey)} " +
      s"subscriber(s) of that owner")
    // The finished frame is built once and the same instance is queued for every matching
    // subscriber.
    subscribers.values.forEach { sub => if (sub.publicKey == publicKey) sub.send(event) }
    Future.successful(Done)
  }

  /**
   * Publish a knowledge-import event to the subscribers resolved for `publicKey` (the owner).
   * The frame carries `ownerPublicKey` so it can be attributed client-side.
   */
  def publishImportProgress(r: KnowledgeImportEvent, publicKey: String): Future[Done] = {
    val event = ServerSentEvent(
      SseEventBus.withOwnerKey(r.asJson, publicKey).noSpaces,
      eventType = Some(KnowledgeImportEvent.EventType),
    )

    logger.debug(s"Publishing scoped SSE knowledge-import event importId=${r.importId} owner=${publicKey.take(8)} to ${subscriberCount(publicKey)} " +
      s"subscriber(s) of that owner")
    subscribers.values.forEach { sub => if (sub.publicKey == publicKey) sub.send(event) }
    Future.successful(Done)
  }

  /**
   * Broadcast a system-initiated import event to ALL connected subscribers, regardless of owner.
   *
   * The frame carries NO `ownerPublicKey`.
   */
  def broadcastImportProgress(r: KnowledgeImportEvent): Future[Done] = {
    val event = ServerSentEvent(
      r.asJson.noSpaces,
      eventType = Some(KnowledgeImportEvent.EventType),
    )

    logger.debug(s"Broadcasting system-initiated SSE knowledge-import event importId=${r.importId} to ${subscribers.size()} subscriber(s)")
    subscribers.values.forEach { sub => sub.send(event) }
    Future.successful(Done)
  }

  private def subscriberCount(publicKey: String): Int =
    subscribers.values.stream().filter(sub => sub.publicKey == publicKey).count().toInt

  /**
   * One SSE connection: its bounded offer [[queue]] plus the coalescing [[backlog]].
   *
   * Only Chunks that agree on `(activityId, conversationId, phase)` are coalesced, concatenating
   * their text; non-Chunk frames never coalesce and are offered one by one. Entries are never dropped.
   *
   * Ordering is preserved: [[offerNext]] offers one item at a time, scheduling the next only from the
   * completion callback. A subscriber whose offer fails is unregistered. [[warnIfBacklogLarge]] logs a
   * rate-limited DEBUG message at [[BacklogWarnThreshold]] as a stall signal.
   */
  final class Subscriber(id: Long, val publicKey: String) {

    /**
     * Guards backlog, offering, queue, coalescedCount and both warning timestamps.
     */
    val lock = new Object()

    /** The subscriber's outbound pipeline: frames appended here by the publish path and drained one at a
     * time into [[queue]] by [[offerNext]]. */
    private val backlog = new ArrayDeque[Pending]()

    /** True while an `offer` is in flight, so [[offerNext]] is never entered twice concurrently. Guarded by [[lock]]. */
    private var offering = false

    private var warnedAtMs = 0L

    private var sizeWarnedAtMs = 0L

    /** Chunk deltas merged into an existing coalesced frame (rather than being queued separately). Volume diagnostic only.
     * guarded by [[lock]] */
    var coalescedCount = 0L

    /** The running offer queue, published by the source's materialized value; [[offerNext]] offers into it. Null until materialized. Guarded by [[lock]]. */
    private var queue: SourceQueueWithComplete[ServerSentEvent] = null

    /**
     * A frame a [[Subscriber]] buffers before serialising to a `ServerSentEvent` at offer time.
     * A [[Pending.Chunk]] pairs the typed [[ChunkNotification]] (the merge unit) with
     * `ownerPublicKey`. A [[Pending.Atomic]] already carries its finished frame and is never merged.
     */
    sealed trait Pending {
      def toEvent: ServerSentEvent
    }

    object Pending {
      /** A mergeable typed delta fragment; its `(activityId, conversationId, phase)` is the merge key. */
      final case class Chunk(notification: ChunkNotification, ownerPublicKey: String) extends Pending {
        def toEvent: ServerSentEvent = ServerSentEvent(
          SseEventBus.withOwnerKey(ChunkNotification.encoder(notification), ownerPublicKey).noSpaces,
          eventType = Some("activity"),
        )
        def mergeKey: (String, String, String) = (notification.activityId, notification.conversationId, notification.phase)
      }
      /** A finished, atomic, never-merged event. */
      final case class Atomic(event: ServerSentEvent) extends Pending {
        def toEvent: ServerSentEvent = event
      }
    }

    /** Outbound source of this subscriber. */
    val source: Source[ServerSentEvent, SourceQueueWithComplete[ServerSentEvent]] =
      // With backpressure and a single offer in flight, up to 256 frames sit in the stream buffer;
      // once it is full the pending offer completes only when the client reads, and new frames
      // wait in the backlog.
      Source.queue[ServerSentEvent](SubscriberQueueSize, OverflowStrategy.backpressure)
        .mapMaterializedValue { q =>
          // Assigned under the lock because offerNext reads queue under the same lock from other
          // threads.
          lock.synchronized { queue = q }
          // Unregister this subscriber as soon as the stream terminates; unsubscribe is
          // idempotent, so an offer failure racing ahead of it is harmless.
          q.watchCompletion().onComplete(_ => unsubscribe(id))(busEc)
          // Drain anything enqueued before the queue was ready.
          scheduleOffer()
          q
        }

    /** Enqueue a finished event (atomic; never merges). */
    def send(event: ServerSentEvent): Unit = {
      lock.synchronized {
        enqueue(Pending.Atomic(event))
        warnIfBacklogLarge()
      }
      scheduleOffer()
    }

    /**
     * Append the event to the tail of the backlog. ONLY the trailing queued [[Pending.Chunk]] is ever a merge
     * candidate, and ONLY while [[offering]]. A chunk arriving while nothing is in flight is queued,
     * not merged. A chunk is merged only when it has the same `(activityId, conversationId, phase)`
     * as the trailing chunk; its text is appended and the larger progress is kept.
     */
    def enqueue(ctx: Pending): Unit =
      (if (offering && !backlog.isEmpty) Some(backlog.peekLast) else None) -> ctx match {
        // SAME message only: both Chunks with the SAME (activityId, conversationId, phase);
        // anything else is appended as a new tail entry.
        case (Some(last: Pending.Chunk), incoming: Pending.Chunk) if incoming.mergeKey == last.mergeKey =>
          val combined = Pending.Chunk(
            mergeNotifications(last.notification, incoming.notification),
            last.ownerPublicKey,
          )
          // ArrayDeque cannot replace an element in place, so the tail is removed and the merged
          // chunk appended.
          backlog.removeLast()
          backlog.addLast(combined)
          coalescedCount += 1
          warnIfChunkLarge(combined.notification)
        case _ =>
          backlog.addLast(ctx)
      }

    private def warnIfChunkLarge(n: ChunkNotification): Unit =
      // 64 * 1024 = 65536 characters; the timestamp check allows at most one such message per
      // second per subscriber.
      if (n.chunk.length >= CoalescedChunkWarnChars && System.currentTimeMillis() - sizeWarnedAtMs > 1000L) { // 1s rate-limit
        sizeWarnedAtMs = System.currentTimeMillis()
        // Log only; nothing is dropped or rerouted.
        logger.debug(s"SSE subscriber $id lagging by coalesced frame size: one merged chunk event holds" +
          s" ${n.chunk.length} chars ($coalescedCount deltas coalesced so far) - delivery is " +
          "lossless but this consumer is far behind")
      }

    def warnIfBacklogLarge(): Unit =
      if (backlog.size >= BacklogWarnThreshold && System.currentTimeMillis() - warnedAtMs > 1000L) { // matches the 1s rate-limit
        warnedAtMs = System.currentTimeMillis()
        logger.debug(s"SSE subscriber $id lagging: ${backlog.size} events queued ($coalescedCount chunk deltas coalesced so far)")
      }

    /**
     * Kick the drain loop if it is idle. Must be called AFTER releasing [[lock]] (the offer is async).
     * Idempotent and reentrancy-safe: only the caller that flips [[offering]] false->true starts the loop.
     */
    def scheduleOffer(): Unit = {
      val shouldStart = lock.synchronized {
        if (!backlog.isEmpty && !offering) {
          offering = true
          true
        } else false
      }
      if (shouldStart) offerNext()
    }

    /** Offer the next pending event, chaining via the result callback so offers never overlap. */
    private def offerNext(): Unit = {

      val next: Option[Pending] = lock.synchronized {
        // Drain-side coalescing: merge same-key chunks at the head before offering.
        coalesceFront()
        if (backlog.isEmpty) {
          offering = false
          None
        } else {
          // Dequeue the front entry and serialise it at offer time.
          Some(backlog.pollFirst())
        }
      }

      next match {
        case None => // done draining (flag already cleared)
        case Some(ctx) =>
          // The lock is held only to read the reference (and requeue if it is unset); the offer itself is made without it.
          val q = lock.synchronized {
            // Queue not yet materialized; requeue and stop - the materialization
            // hook re-calls scheduleOffer once the queue is assigned.
            if (queue == null) { backlog.addFirst(ctx); offering = false }
            queue
          }
          if (q == null) {
            // Nothing to offer into yet; the entry was put back at the head above.
          } else {
            q.offer(ctx.toEvent).onComplete {
              case Failure(e) =>
                // The offer failed (e.g. the queue completed on client disconnect): the subscriber
                // is dead, so unregister it.
                logger.debug(s"SSE subscriber $id offer failed, unregistering: ${e.getMessage}")
                // unsubscribe ignores ids that are no longer registered, so this call and the
                // completion watcher can both run.
                unsubscribe(id)
                lock.synchronized { offering = false }
              case Success(_) =>
                // The next offer starts from the completion callback, so offers never overlap and
                // the loop does not deepen the calling stack.
                offerNext()
            }(busEc)
          }
      }
    }

    /**
     * Drain-side coalescing. While the two entries at the head of the backlog are chunks sharing the
     * same `(activityId, conversationId, phase)`, merge them in place at the head. The walk stops at
     * the first non-chunk head, a chunk with a different key, or a backlog with fewer than two entries.
     */
    private def coalesceFront(): Unit = {
      var continue = true
      while (continue) {
        continue = (backlog.peekFirst(), secondQueued()) match {
          // Each merge removes one entry, so the loop ends after at most backlog.size - 1 passes;
          // three same-key chunks at the head become one.
          case (a: Pending.Chunk, Some(b: Pending.Chunk)) if b.mergeKey == a.mergeKey =>
            // Remove both head entries, re-add one coalesced FIFO at the head.
            backlog.pollFirst()
            backlog.pollFirst()
            backlog.addFirst(Pending.Chunk(mergeNotifications(a.notification, b.notification), a.ownerPublicKey))
            coalescedCount += 1
            true
          case _ => false
        }
      }
    }

    /** The second queued entry, if any, without removing it (head remains `peekFirst`). */
    private def secondQueued(): Option[Pending] = {
      // ArrayDeque has no indexed access, so the second entry is reached through an iterator.
      val it = backlog.iterator()
      if (it.hasNext) it.next() // skip head
      if (it.hasNext) Some(it.next()) else None
    }

    /** Merge the typed body of two same-tag chunks (first = earlier): text concatenated, progress = max. */
    private inline def mergeNotifications(first: ChunkNotification, second: ChunkNotification): ChunkNotification =
      // Example: "Hel" with progress 20 then "lo" with progress 50 give "Hello" with progress 50.
      // Ids and phase come from the first chunk, and they equal the second's because the merge key
      // matched.
      ChunkNotification(
        first.activityId,
        first.conversationId,
        first.chunk + second.chunk,
        math.max(first.progress, second.progress),
        first.phase,
      )
  }

  /**
   * Subscribe to receive domain events as ServerSentEvents.
   * Returns a Source that emits ServerSentEvent whenever a domain event occurs.
   * The consumer creates one subscription per SSE connection.
   */
  def subscribe(publicKey: String): Source[ServerSentEvent, NotUsed] = {
    // Ids start at 1 and are never reused, so a late unsubscribe cannot remove a newer subscriber.
    val id = subscriberIdGen.incrementAndGet()
    val sub = new Subscriber(id, publicKey)
    // Registered before the stream is materialized; frames published in the meantime wait in the
    // backlog until the hook drains them.
    subscribers.put(id, sub)
    logger.info(s"SSE subscriber registered: id=$id, ownerPublicKey=$publicKey, activeSubscribers=${subscribers.size()}")

    sub.source
      .keepAlive(10.seconds, () => ServerSentEvent.heartbeat)
      .mapMaterializedValue(_ => NotUsed)
  }

  /**
   * Unregister a subscriber. Called when its stream terminates or an offer to it fails;
   * removing an unknown id is a no-op.
   */
  def unsubscribe(id: Long): Unit = {
    // Returns null for an unknown id, so a repeated unsubscribe logs nothing.
    val sub = subscribers.remove(id)
    if (sub != null) logger.info(s"SSE subscriber unregistered: id=$id, activeSubscribers=${subscribers.size()}, " +
      s"coalescedChunkDeltas=${sub.coalescedCount}")
  }
}

object SseEventBus {

  /**
   * Add "ownerPublicKey" to a notification's JSON, removing "conversationContext" and
   * "conversationMessages" from it first.
   */
  def withOwnerKey(json: Json, publicKey: String): Json =
    // deepMerge gives precedence to the right-hand object, so an existing "ownerPublicKey" field
    // is overwritten with publicKey.
    json.mapObject(_.remove("conversationContext").remove("conversationMessages")).deepMerge(Json.obj("ownerPublicKey" -> Json.fromString(publicKey)))
}
