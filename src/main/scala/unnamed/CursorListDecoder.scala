package unnamed

import io.circe.{Decoder, HCursor, Json}

/** Helper functions to decode optional lists from circe cursors */
object CursorListDecoder:

  /**
   * Never returns Left: undecodable elements are dropped, and a missing or non-array key gives an
   * empty list.
   */
  def decodeList[T: Decoder](cursor: HCursor, key: String): Decoder.Result[List[T]] =
    cursor.get[List[Json]](key) match
      case Right(list) =>
        Right(list.flatMap(json => json.as[T].toOption))
      case Left(_) =>
        Right(List.empty[T])
