package unnamed

import org.slf4j.MDC

import scala.concurrent.{ExecutionContext, Future}

// ---------------------------------------------------------------------------
// ActivityContext — MDC-based activityId propagation for the Scala layer.
//
// Sets the SLF4J mapped diagnostic context for the "activityId" key. Code
// that wants tagged log lines for a specific activity calls withActivityId;
// appenders with an MDC-aware pattern then emit the id for every log line
// inside the body.
//
// activityId is opaque here — it is neither parsed nor generated, only
// passed through for MDC stamping.
//
// Thread-safety: Slf4j MDC is ThreadLocal. withActivityId saves the previous
// value and restores it on exit so nested calls work correctly.
// ---------------------------------------------------------------------------

private[unnamed] object ActivityContext:

  /**
   * Run `body` with `activityId` stamped into the SLF4J MDC under
   * the key "activityId". Any logback pattern that includes %X{activityId}
   * will emit the value on every log line produced inside `body`.
   *
   * The previous MDC value is restored on exit (normal or exception).
   *
   * @tparam T the return type of `body`
   * @param activityId the activity ID to stamp
   * @param body the code block to execute under the stamped context
   * @return the result of evaluating `body`
   */
  def withActivityId[T](activityId: String)(body: => T): T =
    // MDC.get returns null when the key is unset; Option turns that into None.
    val previous = Option(MDC.get("activityId"))
    try
      MDC.put("activityId", activityId)
      body
    finally
      // Removing rather than keeping the key stops the id leaking into later work on the same
      // pooled thread.
      previous match
        case Some(v) => MDC.put("activityId", v)
        case None    => MDC.remove("activityId")

  /**
   * Convenience overload that accepts an `Option[String]`. If the
   * option is defined, stamps it; otherwise runs `body` as-is.
   *
   * This lets call sites write:
   *   {{{
   *   ActivityContext.withOptionalActivityId(ctx.activityId) { ... }
   *   }}}
   * without first checking the option.
   */
  def withOptionalActivityId[T](activityId: Option[String])(body: => T): T =
    activityId match
      case Some(id) => withActivityId(id)(body)
      case None     => body

  /**
   * Wrap a Future-producing computation so that the activityId is
   * stamped onto the thread that issues the first async hop. The MDC
   * does NOT automatically propagate across Future boundaries — subsequent
   * async hops on different executor threads will NOT carry the MDC
   * unless the caller registers an MDC-propagating ExecutionContext.
   *
   * @param activityId the activity ID to stamp
   * @param f the Future-producing body
   */
  def withActivityIdFuture[T](activityId: String)(f: => Future[T])(using ec: ExecutionContext): Future[T] =
    // Only the synchronous part of `f` runs under the stamp. The MDC is restored as soon as the
    // Future is returned, before it completes.
    withActivityId(activityId) {
      f.map { result =>
        // Re-stamp on the callback thread so any immediate post-await
        // logging lines also carry the activityId.
        withActivityId(activityId)(result)
      }.recover {
        case e =>
          // Rethrowing keeps the Future failed with the same exception; the stamp is still
          // restored by `finally`.
          withActivityId(activityId)(throw e)
      }
    }

end ActivityContext
