package unnamed

import org.apache.pekko.stream.stage.*
import org.apache.pekko.stream.{Attributes, FlowShape, Inlet, Outlet}

// Passes events through unchanged; when upstream finishes, fails the stage if `check` reports an error
class StreamCompletionGuard(
  val check: () => Option[Throwable]
) extends GraphStage[FlowShape[ChatEvent, ChatEvent]]:
  val in: Inlet[ChatEvent] = Inlet("StreamCompletionGuard.in")
  val out: Outlet[ChatEvent] = Outlet("StreamCompletionGuard.out")

  val shape: FlowShape[ChatEvent, ChatEvent] = FlowShape(in, out)

  /**
   * Fresh logic per materialization; check runs only on normal upstream completion, never on
   * upstream failure or downstream cancellation.
   */
  def createLogic(attributes: Attributes): GraphStageLogic =
    new StreamCompletionGuardLogic(this)
