package unnamed

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.Semaphore
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.{Future, Promise, ExecutionContext}
import scala.util.{Success, Failure}
import com.typesafe.scalalogging.LazyLogging

/**
 * Priority queue for LLM requests. Requests that wait longer gain effective
 * priority over time, and at most `maxConcurrent` requests run at once.
 *
 * @param config Queue configuration
 * @param ec ExecutionContext for async operations
 */
class LlmPriorityQueue(config: LlmPriorityQueueConfig)(implicit ec: ExecutionContext) extends LazyLogging {

  private val requestIdCounter = new AtomicLong(0)
  /**
   * Permits cap running requests at maxConcurrent. Each permit is released once, when the work's
   * future completes or when starting the work throws.
   */
  private val concurrencyPermits = new Semaphore(config.maxConcurrent)
  private val monitor = new Object()
  private val waiters = ArrayBuffer.empty[QueuedRequest[_]]
  @volatile private var running = true
  @volatile private var processingThread: Option[Thread] = None

  /**
   * Submit a request to the priority queue.
   * Higher priority values are processed first.
   *
   * @param priority The priority (higher = more urgent)
   * @param activityId The activity ID for logging
   * @param work The work to execute
   * @tparam T The result type
   * @return A Future with the result
   */
  def submit[T](priority: Int)(activityId: String)(work: => Future[T]): Future[T] = {
    // When disabled, work runs at once on the caller's thread, with no depth limit or concurrency
    // cap.
    if (!config.enabled) {
      return work
    }

    val promise = Promise[T]()
    // Wrapping the by-name argument defers evaluating work until the processor thread dispatches
    // it.
    val request = QueuedRequest(
      id = requestIdCounter.incrementAndGet(),
      priority = priority,
      activityId = activityId,
      work = () => work,
      promise = promise,
      enqueuedAt = QueuedRequest.nowMillis
    )

    val enqueuedSize = monitor.synchronized {
      // The depth limit counts only waiting requests. Dispatched ones are no longer in waiters.
      if (waiters.size >= config.maxQueueDepth) {
        None
      } else {
        waiters += request
        // Wakes the processor if it is blocked in takeNext.
        monitor.notifyAll()
        Some(waiters.size)
      }
    }

    enqueuedSize match {
      case None =>
        Future.failed(new RuntimeException(s"LLM queue full (${config.maxQueueDepth} requests pending). Please try again later."))
      case Some(size) =>
        logger.debug(s"Queued LLM request ${request.id} with priority ${request.priority} for activity $activityId (queue size: $size)")
        promise.future
    }
  }

  /**
   * Get the next request to process from the queue.
   * Blocks until a request is available or the queue stops.
   */
  private def takeNext(): Option[QueuedRequest[_]] = {
    monitor.synchronized {
      // Waiting in a loop re-checks the condition after spurious wakeups.
      while (running && waiters.isEmpty) {
        monitor.wait()
      }

      if (!running || waiters.isEmpty) {
        None
      } else {
        val now = System.currentTimeMillis()
        // This linear scan recomputes aged priority against the current time on every take.
        // Ordering by (negated priority, id) picks the highest effective priority, and among
        // equals the lowest id, which is the earliest submitted.
        val (request, index) = waiters.zipWithIndex.minBy { case (queued, _) =>
          val effectivePriority = BackoffCalculator.computeScaledPriority(
            queued.priority, now - queued.enqueuedAt, config.agingIntervalMs, config.agingStep
          )
          (-effectivePriority.toLong, queued.id) // negate priority for descending order
        }
        waiters.remove(index)
        Some(request)
      }
    }
  }

  // Start the queue processor thread
  {
    // This block runs in the constructor, so it must stay after the fields it reads. Placed
    // earlier, the thread could see them uninitialized.
    val thread = new Thread(() => {
      while (running) {
        try {
          val maybeRequest = takeNext()
          if (maybeRequest.isEmpty) {
            // Queue stopped
          } else {
            maybeRequest.foreach { request =>
              val dequeuedAt = System.currentTimeMillis()
              val queuedMs = dequeuedAt - request.enqueuedAt
              // Acquire concurrency permit before executing
              concurrencyPermits.acquire()
              val concurrencyMs = System.currentTimeMillis() - dequeuedAt
              val totalWaited = queuedMs + concurrencyMs

              if (totalWaited > 5000) {
                logger.warn(s"LLM request ${request.id} waited ${totalWaited}ms before processing " +
                  s"(queue: ${queuedMs}ms, concurrency: ${concurrencyMs}ms, priority: ${request.priority}, activity: ${request.activityId})")
              } else {
                val effectivePriority = BackoffCalculator.computeScaledPriority(
                  request.priority, totalWaited, config.agingIntervalMs, config.agingStep
                )
                logger.debug(s"Dispatching LLM request ${request.id} (base priority ${request.priority}, effective priority ${effectivePriority}, " +
                  s"waited ${totalWaited}ms, activity ${request.activityId})")
              }
                try {
                  val dispatchedAt = System.currentTimeMillis()
                  // Calling work() evaluates the submitted expression here, and a synchronous
                  // throw is handled by the catch below. The permit is released before the promise
                  // completes.
                  request.work().onComplete {
                    case Success(result) =>
                      concurrencyPermits.release()
                      // QueuedRequest[_] hides T, and the cast lets the promise accept the result.
                      request.promise.asInstanceOf[Promise[Any]].success(result)
                    case Failure(e) =>
                      concurrencyPermits.release()
                      // Log if this looks like a timeout
                      if (e.getMessage != null && (e.getMessage.toLowerCase.contains("timeout") || e.getMessage.toLowerCase.contains("timed out"))) {
                        val totalMs = System.currentTimeMillis() - request.enqueuedAt
                        val executedMs = System.currentTimeMillis() - dispatchedAt
                        logger.warn(s"LLM request ${request.id} timed out " +
                          s"(waited ${totalWaited}ms + executed ${executedMs}ms = ${totalMs}ms total, " +
                          s"priority: ${request.priority}, activity: ${request.activityId})")
                      }
                      request.promise.failure(e)
                  }
                } catch {
                  case e: Exception =>
                    concurrencyPermits.release()
                    request.promise.failure(e)
                }
            }
          }
        } catch {
          // The interrupt is swallowed, and the loop carries on while running is true.
          case e: InterruptedException =>
            if (running) logger.debug("Queue processor interrupted")
          case e: Exception =>
            logger.error(s"Queue processor error: ${e.getMessage}", e)
        }
      }
    }, "llm-priority-queue-processor")

    // As a daemon, the processor never keeps the JVM alive.
    thread.setDaemon(true)
    thread.start()
    processingThread = Some(thread)
  }
}
