/*
 * Decodes a partial user update: for displayName and customRoleId it tells a missing field, an
 * explicit null and a value apart, while roles and priority fold missing and null into None.
 */
package unnamed

import io.circe.{Decoder, HCursor, Json}
import unnamed.Role.given

object UpdateUserDecoder {

  // Missing field -> None, explicit null -> Some(None), value -> Some(Some(value))
  private def decodeNullable[A: Decoder](cursor: HCursor, field: String): Decoder.Result[Option[Option[A]]] = {
    val f = cursor.downField(field)
    // downField fails when the key is absent, so absence returns Right(None) before null is
    // checked.
    if (!f.succeeded) Right(None)
    else if (f.focus.exists(Json.Null == _)) Right(Some(None))
    else f.as[A].map(v => Some(Some(v)))
  }

  given Decoder[UpdateUserRequest] = Decoder.instance { cursor =>
    for {
      displayName <- decodeNullable[String](cursor, "displayName")
      roles       <- cursor.downField("roles").as[Option[Set[Role]]]
      customRoleId <- decodeNullable[String](cursor, "customRoleId")
      priority    <- cursor.downField("priority").as[Option[Int]]
    } yield UpdateUserRequest(displayName, roles, customRoleId, priority)
  }
}
