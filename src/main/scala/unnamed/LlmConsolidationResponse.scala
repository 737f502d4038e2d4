package unnamed

import io.circe.Decoder

/**
 * Intermediate case class to decode the LLM's JSON response using circe.
 */
final case class LlmConsolidationResponse(
    name: String,
    description: String,
    category: String,
    guidance: String,
    knowledgeType: String,
    reasoning: Option[String]
)

object LlmConsolidationResponse {
  given Decoder[LlmConsolidationResponse] = {
    // Custom decoder that tries guidance as string first, falls back to array, then mitigation (string/array)
    Decoder.instance { cursor =>
      for {
        name <- cursor.downField("name").as[String]
        description <- cursor.downField("description").as[String]
        category <- cursor.downField("category").as[String]
        // Tried in order: guidance string, guidance array joined by spaces (["a","b"] gives "a
        // b"), then mitigation as string or array; if all fail, the mitigation-array error is
        // returned.
        guidance <- cursor.downField("guidance").as[String].orElse {
          // If guidance is missing or not a string, try to parse as array and join
          cursor.downField("guidance").as[List[String]].map(_.mkString(" "))
        }.orElse {
          // Try mitigation field
          cursor.downField("mitigation").as[String]
        }.orElse {
          // Try mitigation as array
          cursor.downField("mitigation").as[List[String]].map(_.mkString(" "))
        }
        knowledgeType <- cursor.downField("knowledgeType").as[String]
        // A missing or null reasoning field decodes to None rather than failing.
        reasoning <- cursor.downField("reasoning").as[Option[String]]
      } yield LlmConsolidationResponse(name, description, category, guidance, knowledgeType, reasoning)
    }
  }
}
