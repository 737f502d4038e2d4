/*
 * Holds a plan's numeric caps and support flag as an immutable value and converts it to and from a
 * flat JSON object with circe. Encoding writes all six fields, and decoding reads each key on its
 * own, taking the matching Default value when that key is missing, so a partial or empty object
 * still yields a full PlanLimits.
 */
package unnamed

import io.circe.{Decoder, Encoder, Json}

/**
 * Field names match the JSON keys used by PlanLimits's codecs.
 */
final case class PlanLimits(
  maxConnectedAgents: Int,
  maxSkills: Int,
  maxKnowledgeItems: Int,
  supportAvailable: Boolean,
  webSearchCredits: Int,
  webHooksCredits: Int
)

object PlanLimits {
  private def create(
    maxConnectedAgents: Int,
    maxSkills: Int,
    maxKnowledgeItems: Int,
    supportAvailable: Boolean,
    webSearchCredits: Int,
    webHooksCredits: Int
  ): PlanLimits = PlanLimits(
    maxConnectedAgents,
    maxSkills,
    maxKnowledgeItems,
    supportAvailable,
    webSearchCredits,
    webHooksCredits
  )

  // Fallback values used for fields missing from decoded JSON
  val Default: PlanLimits = create(
    maxConnectedAgents = 1,
    maxSkills = 10,
    maxKnowledgeItems = 20,
    supportAvailable = false,
    webSearchCredits = 0,
    webHooksCredits = 0
  )

  /**
   * Emits the same six keys the decoder reads, so encoding and then decoding gives back equal
   * values.
   */
  given Encoder[PlanLimits] = Encoder.instance[PlanLimits] { limits =>
    Json.obj(
      "maxConnectedAgents" -> Json.fromInt(limits.maxConnectedAgents),
      "maxSkills" -> Json.fromInt(limits.maxSkills),
      "maxKnowledgeItems" -> Json.fromInt(limits.maxKnowledgeItems),
      "supportAvailable" -> Json.fromBoolean(limits.supportAvailable),
      "webSearchCredits" -> Json.fromInt(limits.webSearchCredits),
      "webHooksCredits" -> Json.fromInt(limits.webHooksCredits)
    )
  }

  given Decoder[PlanLimits] = Decoder.instance { cursor =>
    // The for over Decoder.Result stops at the first failure, so a key present with the wrong
    // type, such as "maxSkills": "ten", fails the whole decode rather than falling back.
    for {
      // For example, {"maxSkills": 5} decodes to 1 agent, 5 skills, 20 knowledge items, no support
      // and 0 credits of each kind.
      maxConnectedAgents <- cursor.getOrElse[Int]("maxConnectedAgents")(Default.maxConnectedAgents)
      maxSkills <- cursor.getOrElse[Int]("maxSkills")(Default.maxSkills)
      maxKnowledgeItems <- cursor.getOrElse[Int]("maxKnowledgeItems")(Default.maxKnowledgeItems)
      supportAvailable <- cursor.getOrElse[Boolean]("supportAvailable")(Default.supportAvailable)
      webSearchCredits <- cursor.getOrElse[Int]("webSearchCredits")(Default.webSearchCredits)
      webHooksCredits <- cursor.getOrElse[Int]("webHooksCredits")(Default.webHooksCredits)
    } yield create(
      maxConnectedAgents,
      maxSkills,
      maxKnowledgeItems,
      supportAvailable,
      webSearchCredits,
      webHooksCredits
    )
  }
}
