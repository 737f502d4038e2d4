/*
 * Returns a one-element instrument list, an InitiativesInstrument bound to the initiative manager
 * actor; callers must have a Scheduler given in scope.
 */
package unnamed

import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import unnamed.InitiativeActor.Command as InitiativeCommand

object AgentInstruments {
  def createInstruments(
    initiativeManager: ActorRef[InitiativeCommand]
  )(using Scheduler): List[hefty.core.instrument.Instrument] = {
    (new InitiativesInstrument(initiativeManager) :: Nil)
  }
}
