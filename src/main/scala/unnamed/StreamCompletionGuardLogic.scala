/*
 * Forwards each upstream event downstream one at a time, and when upstream finishes, fails or
 * completes the stage according to the guard's check.
 */
package unnamed

import org.apache.pekko.stream.stage.*

class StreamCompletionGuardLogic(guard: StreamCompletionGuard) extends GraphStageLogic(guard.shape):

  setHandler(guard.in, new InHandler:
    override def onPush(): Unit =
      val event = grab(guard.in)
      push(guard.out, event)

    override def onUpstreamFinish(): Unit =
      guard.check() match
        case Some(e) => failStage(e)
        case None => completeStage()
  )

  // Upstream is pulled only on downstream demand, so each push in onPush has a pending pull to
  // fill.
  setHandler(guard.out, new OutHandler:
    override def onPull(): Unit = pull(guard.in)
  )
