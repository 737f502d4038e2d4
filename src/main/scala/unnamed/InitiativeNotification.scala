package unnamed

/**
 * InitiativeNotification's encoder never writes typeName to its output.
 */
trait InitiativeNotification:
  def typeName: String

object InitiativeNotification:
  import io.circe.syntax.*
  import io.circe.{Encoder, Json}

  /** Encoding any other InitiativeNotification throws a MatchError. */
  given Encoder[InitiativeNotification] = Encoder.instance {
    case InitiativeUpdatedNotification(id, init) => Json.obj(
        "initiativeId" -> Json.fromString(id),
        "initiative" -> init.asJson
      )
    case InitiativeProgressNotification(id, prog) => Json.obj(
        "initiativeId" -> Json.fromString(id),
        "progress" -> prog.asJson
      )
    case InitiativeStatusNotification(id, st) => Json.obj(
        "initiativeId" -> Json.fromString(id),
        "status" -> st.asJson
      )
  }
