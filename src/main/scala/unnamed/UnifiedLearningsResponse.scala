/*
 * Holds the skills, antipatterns and entities extracted together. Its circe decoder reads each of
 * the three lists through CursorListDecoder.decodeList.
 */
package unnamed

import io.circe.Decoder

final case class UnifiedLearningsResponse(
  skills: List[ExtractedSkillResponse],
  antipatterns: List[ExtractedAntipatternResponse],
  entities: List[ExtractedEntityResponse]
)

object UnifiedLearningsResponse:

  /**
   * Decodes the unified learnings response from its skills, antipatterns and entities lists.
   */
  given io.circe.Decoder[UnifiedLearningsResponse] = Decoder.instance { cursor =>
    // The for-comprehension over Decoder.Result stops at the first list that fails to decode, so
    // one bad field fails the whole response.
    for
      skills        <- CursorListDecoder.decodeList[ExtractedSkillResponse](cursor, "skills")
      antipatterns  <- CursorListDecoder.decodeList[ExtractedAntipatternResponse](cursor, "antipatterns")
      entities      <- CursorListDecoder.decodeList[ExtractedEntityResponse](cursor, "entities")
    yield UnifiedLearningsResponse(skills, antipatterns, entities)
  }
