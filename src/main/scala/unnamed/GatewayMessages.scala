/*
 * Reads fields out of raw gateway JSON text and writes the three outgoing payloads as compact JSON
 * strings. parse turns text into a circe Json, logging at debug level and returning None on
 * malformed input. The getters then walk fixed paths such as op, s, t and d, each yielding None
 * when the field is absent or has another type rather than throwing. The build methods take their
 * opcodes from GatewayConstants and serialize with noSpaces.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe._

import GatewayConstants._

object GatewayMessages extends LazyLogging {
  def parse(s: String): Option[Json] = io.circe.parser.parse(s) match {
    case Right(json)  => Some(json)
    case Left(failure) =>
      logger.debug("Failed to parse gateway message: {}", failure.message)
      None
  }

  def getOpcode(json: Json): Option[Int] = json.hcursor.downField("op").as[Int].toOption

  def getSequence(json: Json): Option[Int] = json.hcursor.downField("s").as[Int].toOption

  def getEventType(json: Json): Option[String] = json.hcursor.downField("t").as[String].toOption

  /**
   * focus gives Some whenever the field exists, so a payload of "d": null comes back as
   * Some(Json.Null), not None.
   */
  def getData(json: Json): Option[Json] = json.hcursor.downField("d").focus

  /**
   * Only a literal true in d gives true; a missing or null d, or any non-boolean value, gives
   * false.
   */
  def isDataTrue(json: Json): Boolean = getData(json).flatMap(_.as[Boolean].toOption).getOrElse(default = false)

  def getHeartbeatInterval(json: Json): Option[Long] =
    json.hcursor.downField("d").downField("heartbeat_interval").as[Long].toOption

  def getSessionId(json: Json): Option[String] = json.hcursor.downField("d").downField("session_id").as[String].toOption

  def getResumeGatewayUrl(json: Json): Option[String] =
    json.hcursor.downField("d").downField("resume_gateway_url").as[String].toOption

  def getUsername(json: Json): Option[String] =
    json.hcursor.downField("d").downField("user").downField("username").as[String].toOption

  // Build heartbeat payload: { op: 1, d: <seq or null> }
  def buildHeartbeat(seq: Option[Int]): String =
    // Example: Some(42) yields {"op":1,"d":42}, and None yields {"op":1,"d":null}.
    Json.obj("op" -> Json.fromInt(Heartbeat), "d" -> seq.fold(Json.Null)(Json.fromInt)).noSpaces

  // Build identify payload
  def buildIdentify(token: String, intents: Int): String =
    Json
      .obj(
        "op" -> Json.fromInt(Identify),
        "d"  -> Json.obj(
          "token"      -> Json.fromString(token),
          "intents"    -> Json.fromInt(intents),
          "properties" -> Json.obj(
            "os"      -> Json.fromString("linux"),
            "browser" -> Json.fromString("hefty"),
            "device"  -> Json.fromString("hefty")
          )
        )
      )
      .noSpaces

  // Build resume payload
  def buildResume(token: String, sessionId: String, seq: Int): String =
    Json
      .obj(
        "op" -> Json.fromInt(Resume),
        "d"  -> Json.obj(
          "token"      -> Json.fromString(token),
          "session_id" -> Json.fromString(sessionId),
          "seq"        -> Json.fromInt(seq)
        )
      )
      .noSpaces

}
