package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.scaladsl.ActorContext

/**
 * Companion holding the message protocol. The context is typed on Command, so only its subtypes
 * can be sent to this actor.
 */
object InitiativeActor {
  /**
   * Messages forming the public API of an [[InitiativeActor]].
   */
  trait Command
}

/**
 * Actor handling initiatives, built on Apache Pekko typed actors.
 *
 * Actors don't share memory, and communicate by sending messages to each other through their
 * [[org.apache.pekko.actor.typed.ActorRef]]s.
 */
class InitiativeActor(
                       private val context: ActorContext[InitiativeActor.Command],
                       private val store: InitiativeStore,
                       private val config: InitiativeActor.InitiativeConfig
                     ) extends LazyLogging {
  import unnamed.InitiativeActor._
}
