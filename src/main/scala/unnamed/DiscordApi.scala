package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.stream.Materializer.matFromSystem

import java.io.File
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * Client for the Discord REST API, authorised with the bot token.
 *
 * @param apiBaseUrl base of the REST API, `https://discord.com/api/v10` unless the bridge config
 *   sets `api-base-url`
 */
class DiscordApi(botToken: String, apiBaseUrl: String = DiscordApi.DefaultApiBaseUrl)(using
    system: ActorSystem[?],
    ec: ExecutionContext,
) extends LazyLogging:

  private val baseUrl = apiBaseUrl.stripSuffix("/")
  private val authHeader = RawHeader("Authorization", s"Bot $botToken")

  /** The bot's own user as (username, id); None when either is missing. */
  def getCurrentUser(): Future[Option[(String, String)]] =
    call(HttpMethods.GET, "/users/@me", None).map: json =>
      for
        u <- json.hcursor.downField("username").as[String].toOption
        i <- json.hcursor.downField("id").as[String].toOption
      yield (u, i)

  /** GET /gateway/bot; its `url` field is the WebSocket address to connect to. */
  def getGatewayBot(): Future[Json] =
    call(HttpMethods.GET, "/gateway/bot", None)

  /**
   * Replaces the application's global slash commands. Each command is (name, description, names of
   * its required string options).
   */
  def registerGlobalCommands(applicationId: String, commands: List[(String, String, List[String])]): Future[Boolean] =
    val body = Json.fromValues(commands.map: (name, description, options) =>
      Json.obj(
        "name"        -> Json.fromString(name),
        "description" -> Json.fromString(description),
        "type"        -> Json.fromInt(1),
        "options" -> Json.fromValues(options.map: option =>
          Json.obj(
            "name"        -> Json.fromString(option),
            "description" -> Json.fromString(option),
            "type"        -> Json.fromInt(3),
            "required"    -> Json.fromBoolean(true),
          )
        ),
      )
    )
    call(HttpMethods.PUT, s"/applications/$applicationId/commands", Some(body)).map(_.isArray)

  /** Answers an interaction: type 5 defers, type 4 replies with the given text. */
  def createInteractionResponse(interactionId: String, interactionToken: String, responseType: Int, content: Option[String]): Future[Json] =
    val fields = List(Some("type" -> Json.fromInt(responseType)), content.map(c => "data" -> Json.obj("content" -> Json.fromString(c)))).flatten
    call(HttpMethods.POST, s"/interactions/$interactionId/$interactionToken/callback", Some(Json.obj(fields*)))
      .recover { case e =>
        logger.warn("Discord interaction response failed: {}", e.getMessage)
        Json.Null
      }

  /** Posts a text message to a channel. */
  def sendMessage(channelId: String, content: String): Future[Json] =
    call(HttpMethods.POST, s"/channels/$channelId/messages", Some(Json.obj("content" -> Json.fromString(content))))

  /** Uploads a file to a channel, with the content as its message text. */
  def sendFile(channelId: String, content: String, file: File): Future[Json] =
    val form = Multipart.FormData(
      Multipart.FormData.BodyPart.Strict(
        "payload_json",
        HttpEntity(ContentTypes.`application/json`, Json.obj("content" -> Json.fromString(content)).noSpaces),
      ),
      Multipart.FormData.BodyPart.fromFile("files[0]", ContentTypes.`application/octet-stream`, file),
    )
    send(HttpRequest(HttpMethods.POST, Uri(s"$baseUrl/channels/$channelId/messages"), List(authHeader), form.toEntity), "sendFile")

  /** Downloads an attachment from its CDN url (no authorisation header). */
  def downloadFile(url: String): Future[Array[Byte]] =
    Http().singleRequest(HttpRequest(uri = Uri(url))).flatMap: response =>
      if response.status.isSuccess() then response.entity.toStrict(60.seconds).map(_.data.toArray)
      else
        response.entity.discardBytes()
        Future.failed(new RuntimeException(s"Download failed: ${response.status}"))

  private def call(method: HttpMethod, path: String, body: Option[Json]): Future[Json] =
    val entity = body.fold(HttpEntity.Empty)(json => HttpEntity(ContentTypes.`application/json`, json.noSpaces))
    send(HttpRequest(method, Uri(baseUrl + path), List(authHeader), entity), path)

  /** A non-2xx status fails the Future with the status and the start of the body. */
  private def send(request: HttpRequest, what: String): Future[Json] =
    Http().singleRequest(request).flatMap: response =>
      response.entity.toStrict(30.seconds).map: strict =>
        val text = strict.data.utf8String
        if !response.status.isSuccess() then
          throw new RuntimeException(s"Discord API error ($what): ${response.status} ${text.take(200)}")
        if text.isEmpty then Json.Null
        else parse(text).fold(e => throw new RuntimeException(s"Failed to parse Discord response ($what): ${e.message}"), identity)

object DiscordApi:

  val DefaultApiBaseUrl = "https://discord.com/api/v10"

  /** Readers for the fields of gateway events (MESSAGE_CREATE and INTERACTION_CREATE data). */
  trait JsonFields:
    def getId(json: Json): Option[String] = json.hcursor.downField("id").as[String].toOption
    def getToken(json: Json): Option[String] = json.hcursor.downField("token").as[String].toOption
    def getCommandName(json: Json): Option[String] = json.hcursor.downField("data").downField("name").as[String].toOption
    def getInteractionChannelId(json: Json): Option[String] = json.hcursor.downField("channel_id").as[String].toOption

    /** In a guild the invoking user sits under `member.user`, in a DM under `user`. */
    def getMemberId(json: Json): Option[String] =
      json.hcursor.downField("member").downField("user").downField("id").as[String].toOption
        .orElse(JsonPayloads.extractUserId(json))

    def getMemberUsername(json: Json): Option[String] =
      json.hcursor.downField("member").downField("user").downField("username").as[String].toOption
        .orElse(JsonPayloads.extractUsername(json))

    def getMessageId(json: Json): Option[String] = getId(json)
    def getChannelId(json: Json): Option[String] = json.hcursor.downField("channel_id").as[String].toOption
    def getGuildId(json: Json): Option[String] = json.hcursor.downField("guild_id").as[String].toOption
    def getContent(json: Json): Option[String] = json.hcursor.downField("content").as[String].toOption
    def getAuthorId(json: Json): Option[String] = json.hcursor.downField("author").downField("id").as[String].toOption
    def getAuthorUsername(json: Json): Option[String] = json.hcursor.downField("author").downField("username").as[String].toOption
    def getAuthorGlobalName(json: Json): Option[String] = json.hcursor.downField("author").downField("global_name").as[String].toOption

    /** A missing `bot` flag means a human author. */
    def isAuthorBot(json: Json): Boolean = json.hcursor.downField("author").downField("bot").as[Boolean].getOrElse(false)

    def getAttachments(json: Json): List[Json] = json.hcursor.downField("attachments").as[List[Json]].getOrElse(List.empty)
    def getAttachmentUrl(json: Json): Option[String] = json.hcursor.downField("url").as[String].toOption
    def getAttachmentFilename(json: Json): Option[String] = json.hcursor.downField("filename").as[String].toOption
    def getAttachmentContentType(json: Json): Option[String] = json.hcursor.downField("content_type").as[String].toOption
    def getAttachmentSize(json: Json): Option[Long] = json.hcursor.downField("size").as[Long].toOption

    def getMentions(json: Json): List[Json] = json.hcursor.downField("mentions").as[List[Json]].getOrElse(List.empty)

    /** Author of the message this one replies to. */
    def getReferencedAuthorId(json: Json): Option[String] =
      json.hcursor.downField("referenced_message").downField("author").downField("id").as[String].toOption

  object JsonFields extends JsonFields
