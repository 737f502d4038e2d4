/*
 * Decodes JSON for a partial initiative update; every field except knowledgeIds is an Option, so
 * absent keys still decode.
 */
package unnamed

import io.circe.Decoder

final case class UpdateScheduledInitiativeRequest(
    title: Option[String],
    description: Option[String],
    schedule: Option[InitiativeSchedule],
    phases: Option[List[PhaseInput]],
    personaId: Option[String],
    priority: Option[Int],
    knowledgeIds: List[String],
)

object UpdateScheduledInitiativeRequest:
  // Missing fields fall back to None, and knowledgeIds to an empty list
  given Decoder[UpdateScheduledInitiativeRequest] = Decoder.instance { c =>
    // Fields decode in order over Either; the first one with a wrong type ends decoding with its
    // error.
    for
      title <- c.getOrElse[Option[String]]("title")(None)
      description <- c.getOrElse[Option[String]]("description")(None)
      schedule <- c.getOrElse[Option[InitiativeSchedule]]("schedule")(None)
      phases <- c.getOrElse[Option[List[PhaseInput]]]("phases")(None)
      personaId <- c.getOrElse[Option[String]]("personaId")(None)
      priority <- c.get[Option[Int]]("priority")
      // An absent knowledgeIds becomes Nil, so {"title":"x"} decodes with knowledgeIds empty and
      // every other field except title None.
      knowledgeIds <- c.getOrElse[List[String]]("knowledgeIds")(List.empty)
    yield UpdateScheduledInitiativeRequest(title, description, schedule, phases, personaId, priority, knowledgeIds)
  }
