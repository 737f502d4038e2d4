package unnamed

object InitiativeNotificationMirror:
  import io.circe.syntax.*
  import io.circe.{Encoder, Json}

  /**
   * Each case drops its third field. Encoding any other InitiativeNotification throws a
   * MatchError.
   */
  given Encoder[InitiativeNotification] = Encoder.instance {
    case InitiativeUpdatedNotification(id, init, _) => Json.obj(
        "initiativeId" -> Json.fromString(id),
        "initiative" -> init.asJson
      )
    case InitiativeProgressNotification(id, prog, _) => Json.obj(
        "initiativeId" -> Json.fromString(id),
        "progress" -> prog.asJson
      )
    case InitiativeStatusNotification(id, st, _) => Json.obj(
        "initiativeId" -> Json.fromString(id),
        "status" -> st.asJson
      )
  }
