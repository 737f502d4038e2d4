package unnamed

import io.circe.*
import io.circe.derivation.ConfiguredEncoder
import io.circe.derivation.ConfiguredDecoder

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
                           description: Option[String],
                           status: InitiativePhaseStatus,
                           plan: Option[InitiativePlan],
                           progress: InitiativeProgress,
                           outcome: Option[InitiativeOutcome],
                           order: Int,
                           instruments: List[String],
                           personaId: Option[String],
                           knowledgeIds: List[String]
                         )

/**
 * Derivation needs codecs for the status, plan, progress and outcome types, plus a given
 * Configuration.
 */
object InitiativePhase:
  /**
   * None fields are written as JSON null unless the printer drops nulls.
   */
  given Encoder[InitiativePhase] = ConfiguredEncoder.derived

  /**
   * A missing Option field decodes as None; a missing list, status, progress or order fails.
   */
  given Decoder[InitiativePhase] = ConfiguredDecoder.derived
