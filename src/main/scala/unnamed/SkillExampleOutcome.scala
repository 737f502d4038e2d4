/*
 * Lists the three outcomes a skill example can have, with circe codecs built by shared enum
 * helpers.
 */
package unnamed

import io.circe.*

enum SkillExampleOutcome:
  case Success
  case Partial
  case Failed

object SkillExampleOutcome:
  given Encoder[SkillExampleOutcome] = EnumCodecs.enumEncoder
  given Decoder[SkillExampleOutcome] = EnumCodecs.enumDecoder(values, "skill example outcome")
