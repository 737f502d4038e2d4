package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredEncoder}

import unnamed.InitiativePlan.given
import unnamed.InitiativeOutcome.given
import unnamed.InitiativeProgress.given

/**
 * Initiative phase
 *
 * @param id             Identifier of the phase
 * @param goal           Goal of the phase.
 * @param description    Optional description of the phase.
 * @param status         Status of the phase.
 * @param plan           Optional plan for the phase.
 * @param progress       Progress details for the phase.
 * @param outcome        Optional outcome details for the phase.
 * @param order          Order of execution for the phase.
 * @param instruments    List of instruments of the phase.
 * @param personaId      Optional id of the persona associated to the phase.
 * @param knowledgeIds   List of ids of knowledge entities associated to the phase.
 */
final case class InitiativePhase(
  id: String,
  goal: String,
  description: Option[String] = None,
  status: InitiativePhaseStatus = InitiativePhaseStatus.Pending,
  plan: Option[InitiativePlan] = None,
  progress: InitiativeProgress = InitiativeProgress.empty,
  outcome: Option[InitiativeOutcome] = None,
  order: Int,
  instruments: List[String] = List.empty,
  personaId: Option[String] = None,
  knowledgeIds: List[String] = List.empty
)

/**
 * Derivation needs codecs for the status, plan, progress and outcome types, plus a given
 * Configuration.
 */
object InitiativePhase:

  /**
   * None fields are written as JSON null unless the printer drops nulls.
   * Field names come from the case class, and the manual decoder below must keep reading the same
   * keys.
   */
  given Encoder[InitiativePhase] = ConfiguredEncoder.derived[InitiativePhase](using Configuration.default)

  // Manual implementation for customized decoder with default values
  given Decoder[InitiativePhase] = Decoder.instance { cursor =>
    // A missing Option field decodes as None.
    // Decoding stops at the first failing field, so a missing id, goal or order fails the whole
    // phase.
    for {
      id <- cursor.get[String]("id")
      goal <- cursor.get[String]("goal")
      description <- cursor.get[Option[String]]("description")
      // These fallbacks match the constructor defaults; getOrElse applies them when the key is
      // absent or null, but a wrongly typed value still fails.
      status <- cursor.getOrElse[InitiativePhaseStatus]("status")(InitiativePhaseStatus.Pending)
      plan <- cursor.get[Option[InitiativePlan]]("plan")
      progress <- cursor.getOrElse[InitiativeProgress]("progress")(InitiativeProgress.empty)
      outcome <- cursor.get[Option[InitiativeOutcome]]("outcome")
      order <- cursor.get[Int]("order")
      instruments <- cursor.getOrElse[List[String]]("instruments")(List.empty)
      personaId <- cursor.getOrElse[Option[String]]("personaId")(None)
      knowledgeIds <- cursor.getOrElse[List[String]]("knowledgeIds")(List.empty)
    } yield InitiativePhase(
      id,
      goal,
      description,
      status,
      plan,
      progress,
      outcome,
      order,
      instruments,
      personaId,
      knowledgeIds
    )
  }
