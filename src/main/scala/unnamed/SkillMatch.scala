/*
 * Holds one skill match with its score, guidance, trigger conditions and required instruments,
 * writing every field to JSON but reading it leniently.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.ConfiguredEncoder

final case class SkillMatch(
  skillId: String,
  name: String,
  relevanceScore: Float,
  guidance: String,
  triggerConditions: List[String],
  requiredInstruments: List[String],
  pinned: Boolean = false
)

object SkillMatch:
  /**
   * The encoder writes all seven fields, including pinned when it is false.
   */
  given Encoder[SkillMatch] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)
  /**
   * Only skillId, name and guidance are required, and any of them missing fails the decode; other
   * fields fall back when missing or null, so {"skillId":"a","name":"b","guidance":"c"} gives
   * score 0.0, empty lists and pinned false.
   */
  given Decoder[SkillMatch] = Decoder.instance { cursor =>
    for
      skillId <- cursor.get[String]("skillId")
      name <- cursor.get[String]("name")
      relevanceScore <- cursor.getOrElse[Float]("relevanceScore")(0.0f)
      guidance <- cursor.get[String]("guidance")
      triggerConditions <- cursor.getOrElse[List[String]]("triggerConditions")(List.empty)
      requiredInstruments <- cursor.getOrElse[List[String]]("requiredInstruments")(List.empty)
      pinned <- cursor.getOrElse[Boolean]("pinned")(false)
    yield SkillMatch(
      skillId,
      name,
      relevanceScore,
      guidance,
      triggerConditions,
      requiredInstruments,
      pinned
    )
  }
