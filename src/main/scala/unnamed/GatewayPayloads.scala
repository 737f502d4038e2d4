package unnamed

import io.circe.Json
import io.circe.parser

/**
 * Reads and builds the JSON frames of the Discord gateway: `op` is the opcode, `d` the data, `s`
 * the sequence and `t` the dispatch event type.
 */
object GatewayPayloads:

  /** Parses a text frame; a frame that is not JSON gives None. */
  def parse(text: String): Option[Json] = parser.parse(text).toOption

  def opcode(json: Json): Option[Int] = json.hcursor.downField("op").as[Int].toOption

  def eventType(json: Json): Option[String] = json.hcursor.downField("t").as[String].toOption

  def sequence(json: Json): Option[Int] = json.hcursor.downField("s").as[Int].toOption

  /** The `d` field; JSON null counts as absent. */
  def data(json: Json): Option[Json] = json.hcursor.downField("d").focus.filterNot(_.isNull)

  /** heartbeat_interval of a HELLO frame, in milliseconds. */
  def heartbeatInterval(json: Json): Option[Long] =
    json.hcursor.downField("d").downField("heartbeat_interval").as[Long].toOption

  /** session_id of a READY dispatch. */
  def sessionId(json: Json): Option[String] =
    json.hcursor.downField("d").downField("session_id").as[String].toOption

  /** resume_gateway_url of a READY dispatch. */
  def resumeUrl(json: Json): Option[String] =
    json.hcursor.downField("d").downField("resume_gateway_url").as[String].toOption

  /** The bot's username in a READY dispatch. */
  def username(json: Json): Option[String] =
    json.hcursor.downField("d").downField("user").downField("username").as[String].toOption

  /** INVALID_SESSION carries a boolean `d` telling whether the session can be resumed. */
  def isResumable(json: Json): Boolean =
    json.hcursor.downField("d").as[Boolean].getOrElse(false)

  /** Opcode 1 with the last sequence seen, or null before any. */
  def heartbeatPayload(sequence: Option[Int]): String =
    Json.obj(
      "op" -> Json.fromInt(GatewayConstants.Heartbeat),
      "d"  -> sequence.fold(Json.Null)(Json.fromInt),
    ).noSpaces

  /** Opcode 2 with the bot token and the gateway intents. */
  def identifyPayload(token: String, intents: Int): String =
    Json.obj(
      "op" -> Json.fromInt(GatewayConstants.Identify),
      "d" -> Json.obj(
        "token"   -> Json.fromString(token),
        "intents" -> Json.fromInt(intents),
        "properties" -> Json.obj(
          "os"      -> Json.fromString(System.getProperty("os.name", "linux")),
          "browser" -> Json.fromString("hefty"),
          "device"  -> Json.fromString("hefty"),
        ),
      ),
    ).noSpaces

  /** Opcode 6 resuming a session from the given sequence. */
  def resumePayload(token: String, sessionId: String, sequence: Int): String =
    Json.obj(
      "op" -> Json.fromInt(GatewayConstants.Resume),
      "d" -> Json.obj(
        "token"      -> Json.fromString(token),
        "session_id" -> Json.fromString(sessionId),
        "seq"        -> Json.fromInt(sequence),
      ),
    ).noSpaces
