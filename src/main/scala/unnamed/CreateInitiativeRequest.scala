/*
 * Decodes the JSON body for creating an initiative by hand, so absent optional fields become None,
 * knowledgeIds defaults to an empty list, and a missing, null or empty phase list is rejected.
 */
package unnamed

import io.circe.Decoder

final case class CreateInitiativeRequest(
  phases: List[PhaseInput],
  title: Option[String],
  description: Option[String],
  attachments: Option[List[FileAttachment]],
  schedule: Option[InitiativeSchedule],
  personaId: Option[String],
  priority: Option[Int],
  knowledgeIds: List[String]
)

object CreateInitiativeRequest:
  given Decoder[CreateInitiativeRequest] = Decoder.instance { cursor =>
    // The by-name default is evaluated only when the key is absent.
    def optional[A: Decoder](key: String)(default: => Option[A]): Decoder.Result[Option[A]] =
      cursor.getOrElse[Option[A]](key)(default)

    // Either short-circuits, so only the first failing field in this order is reported, and phases
    // is checked last.
    for
      title       <- optional[String]("title")(None)
      description <- optional[String]("description")(None)
      attachments <- optional[List[FileAttachment]]("attachments")(None)
      schedule    <- optional[InitiativeSchedule]("schedule")(None)
      personaId   <- optional[String]("personaId")(None)
      priority    <- cursor.get[Option[Int]]("priority")
      knowledgeIds <- cursor.getOrElse[List[String]]("knowledgeIds")(Nil)
      phasesOpt   <- optional[List[PhaseInput]]("phases")(None)
      // Example: for "phases": [] the guard fails and decoding returns a Left, even when every
      // other field is valid.
      phases      <- phasesOpt match
        case Some(list) if list.nonEmpty => Right(list)
        case _ => Left(io.circe.DecodingFailure("phases must contain at least one phase", cursor.history))
    yield CreateInitiativeRequest(
      phases = phases,
      title = title,
      description = description,
      attachments = attachments,
      schedule = schedule,
      personaId = personaId,
      priority = priority,
      knowledgeIds = knowledgeIds
    )
  }
