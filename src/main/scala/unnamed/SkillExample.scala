/*
 * Holds one recorded use of a skill (its context, how it was applied, the outcome and the model
 * id), with derived circe codecs.
 */
package unnamed

import io.circe.*

final case class SkillExample(context: String, application: String, outcome: SkillExampleOutcome, modelId: String)

object SkillExample:
  given Encoder[SkillExample] = Encoder.AsObject.derived[SkillExample]
  given Decoder[SkillExample] = Decoder.derived[SkillExample]
