/*
 * Describes one phase as a caller supplies it and turns a list of such inputs into initiative
 * phases. Decoding needs only a goal. The extension then gives each phase a fresh random id, a
 * pending status, empty progress, no plan or outcome, and its list position as its order.
 */
package unnamed

import io.circe.Decoder

case class PhaseInput(
  goal: String,
  description: Option[String] = None,
  instruments: List[String] = List.empty,
  personaId: Option[String] = None,
  knowledgeIds: List[String] = List.empty
)

object PhaseInput:
  extension (value: List[PhaseInput])
    /**
     * Order follows list position, so inputs [a, b, c] get orders 0, 1, 2. Converting the same
     * list twice gives the same orders but new ids.
     */
    def toPhases: List[InitiativePhase] =
      value.zipWithIndex.map {
        case (input, index) =>
          InitiativePhase(
            id = java.util.UUID.randomUUID().toString,
            goal = input.goal,
            description = input.description,
            status = InitiativePhaseStatus.Pending,
            plan = None,
            progress = InitiativeProgress.empty,
            outcome = None,
            order = index,
            instruments = input.instruments,
            personaId = input.personaId,
            knowledgeIds = input.knowledgeIds
          )
      }

  // Only "goal" is required; missing optional fields fall back to empty values
  given Decoder[PhaseInput] =
    Decoder.instance { cursor =>
      for {
        goal <- cursor.get[String]("goal")
        description <- cursor
          .getOrElse[Option[String]]("description")(None)
        instruments <- cursor
          .getOrElse[List[String]]("instruments")(List.empty)
        personaId <- cursor.getOrElse[Option[String]]("personaId")(
          None
        )
        knowledgeIds <- cursor
          .getOrElse[List[String]]("knowledgeIds")(List.empty)
      } yield PhaseInput(
        goal,
        description,
        instruments,
        personaId,
        knowledgeIds
      )
    }
