/*
 * Wraps the Telegram Bot HTTP API in Future-returning calls over a Pekko HTTP client, plus helpers
 * that read fields out of update JSON. The JSON methods go through callApi, which sends a JSON
 * POST (or a GET when there is no body), buffers the whole reply, and fails the Future when the
 * reply does not parse or its ok field is not true. Each caller then reads its value out of the
 * result field. The photo and document uploads build multipart forms instead, check ok themselves
 * and return None rather than failing. downloadFile fetches raw bytes from a separate file URL
 * built from the same token, and MessageFields reads fields under the message key of a single
 * update.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*

import com.typesafe.scalalogging.LazyLogging
import io.circe.*
import io.circe.parser.parse

import java.io.File
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Client for the Telegram Bot HTTP API, at apiBaseUrl (https://api.telegram.org by default). */
class TelegramBotClient(botToken: String, apiBaseUrl: String = "https://api.telegram.org")(using system: ActorSystem[?], ec: ExecutionContext)
    extends LazyLogging:

  private val baseUrl = s"${apiBaseUrl.stripSuffix("/")}/bot$botToken"

  /**
   * Sent with no body, so callApi issues a GET. Gives Some((username, id)) only when both
   * result.username and result.id decode; a missing or mistyped field gives None, while an API or
   * parse error fails the Future.
   */
  def fetchBotIdentity(): Future[Option[(String, Long)]] =
    callApi("getMe", None, timeout = 35000).map: json =>
      val cursor = json.hcursor.downField("result")
      for
        u <- cursor.downField("username").as[String].toOption
        i <- cursor.downField("id").as[Long].toOption
      yield (u, i)

  /**
   * Sends drop_pending_updates false, so queued updates are kept; the answer is true only when
   * result decodes as true, and any other result shape gives false.
   */
  def deleteWebhook(): Future[Boolean] =
    callApi(
      "deleteWebhook",
      Some(Json.obj("drop_pending_updates" -> Json.fromBoolean(false))),
      timeout = 35000,
    ).map: json =>
      json.hcursor.downField("result").as[Boolean].getOrElse(false)

  /**
   * Each (command, description) pair becomes one object in the commands array, in list order; an
   * empty list sends an empty array.
   */
  def setBotCommands(commands: List[(String, String)]): Future[Boolean] =
    val commandJson = commands.map: (cmd, desc) =>
      Json.obj(
        "command"     -> Json.fromString(cmd),
        "description" -> Json.fromString(desc),
      )
    callApi(
      "setMyCommands",
      Some(Json.obj("commands" -> Json.fromValues(commandJson))),
      timeout = 35000,
    ).map: json =>
      json.hcursor.downField("result").as[Boolean].getOrElse(false)

  /**
   * Restricts updates to message updates starting at offset, with a long-poll wait in the body;
   * the 35000 ms given to callApi limits how long reading the response entity may take. A result
   * that is not a JSON array yields an empty list rather than a failure.
   */
  def getUpdates(offset: Long, timeout: Int): Future[List[Json]] =
    callApi(
      "getUpdates",
      Some(
        Json.obj(
          "offset"          -> Json.fromLong(offset),
          "timeout"         -> Json.fromInt(25),
          "allowed_updates" -> Json.arr(Json.fromString("message")),
        )
      ),
      timeout = 35000,
    ).map: json =>
      json.hcursor.downField("result").as[List[Json]].getOrElse(List.empty)

  def sendMessage(
      chatId: Long,
      text: String,
      replyTo: Option[Long] = None,
      parseMode: Option[String] = Some("Markdown"),
      threadId: Option[Long] = None,
  ): Future[Option[Json]] =
    // Optional fields are added only when set, so the object carries no nulls; with the defaults
    // the body holds chat_id, text and parse_mode Markdown.
    val fields = List(
      Some("chat_id" -> Json.fromLong(chatId)),
      Some("text"    -> Json.fromString(text)),
      parseMode.map(p => "parse_mode"           -> Json.fromString(p)),
      replyTo.map(id => "reply_to_message_id"   -> Json.fromLong(id)),
      threadId.map(id => "message_thread_id"    -> Json.fromLong(id)),
    ).flatten
    callApi("sendMessage", Some(Json.obj(fields*)), timeout = 35000)
      .map(json => json.hcursor.downField("result").focus)
      .recover { case e =>
        logger.warn("sendMessage failed (will retry plain): {}", e.getMessage)
        None
      }
      .flatMap {
        case Some(json) => Future.successful(Some(json))
        // Second attempt with parse_mode left out, so text the formatter rejects still goes out as
        // plain text. It runs only after the first try gave None (a failure, or a reply without
        // result) and parseMode was set; with parseMode None the result is simply None.
        case None if parseMode.isDefined =>
          logger.debug(
            "Retrying sendMessage without parseMode (Markdown fallback) for chatId={}",
            chatId,
          )
          val fallbackFields = List(
            Some("chat_id" -> Json.fromLong(chatId)),
            Some("text"    -> Json.fromString(text)),
            replyTo.map(id => "reply_to_message_id" -> Json.fromLong(id)),
            threadId.map(id => "message_thread_id" -> Json.fromLong(id)),
          ).flatten
          callApi("sendMessage", Some(Json.obj(fallbackFields*)), timeout = 35000)
            .map(json => json.hcursor.downField("result").focus)
            .recover { case e2 =>
              logger.warn("sendMessage plain retry also failed: {}", e2.getMessage)
              None
            }
        case None => Future.successful(None)
      }

  def sendPhoto(
      chatId: Long,
      file: File,
      caption: Option[String],
      threadId: Option[Long],
      parseMode: Option[String] = Some("Markdown"),
  ): Future[Option[Json]] =
    import org.apache.pekko.http.scaladsl.model.Multipart.FormData
    import org.apache.pekko.http.scaladsl.model.Multipart.FormData.BodyPart

    // Chosen from the lower-cased file name, e.g. "Chart.PNG" gives image/png; any other
    // extension, or none, is sent as image/jpeg.
    val contentType: MediaType.Binary =
      val name = file.getName.toLowerCase
      if name.endsWith(".png") then MediaTypes.`image/png`
      else if name.endsWith(".gif") then MediaTypes.`image/gif`
      else if name.endsWith(".webp") then MediaTypes.`image/webp`
      else MediaTypes.`image/jpeg`

    // Form parts in order: the file streamed from disk under field photo, then chat_id and
    // whichever optional fields are set, each as a strict text part.
    val parts = List(
      Some(BodyPart.fromFile("photo", ContentType(contentType), file)),
      Some(BodyPart.Strict("chat_id", HttpEntity(chatId.toString))),
      caption.map(c => BodyPart.Strict("caption", HttpEntity(c))),
      parseMode.map(p => BodyPart.Strict("parse_mode", HttpEntity(p))),
      threadId.map(id => BodyPart.Strict("message_thread_id", HttpEntity(id.toString))),
    ).flatten

    val formData = FormData(parts*)
    val request =
      HttpRequest(HttpMethods.POST, Uri(s"$baseUrl/sendPhoto"), entity = formData.toEntity)

    // Unlike callApi, an ok:false reply does not fail the Future: it is logged and yields None, as
    // do transport and read failures. The whole response is buffered with a 30 second limit.
    Http()
      .singleRequest(request)
      .flatMap: response =>
        import org.apache.pekko.stream.Materializer.matFromSystem
        response.entity
          .toStrict(30.seconds)
          .map: strict =>
            val body   = strict.data.utf8String
            val json   = parse(body).toOption
            // ok defaults to false when the body is not JSON or has no boolean ok, so such replies
            // take the error branch and log the first 200 characters of the body when no
            // description is available.
            val okFlag = json.flatMap(_.hcursor.downField("ok").as[Boolean].toOption).getOrElse(false)
            if !okFlag then
              val detail = json
                .flatMap(_.hcursor.downField("description").as[String].toOption)
                .getOrElse(body.take(200))
              logger.warn("sendPhotoFile API error: {}", detail)
            json
              .filter(_ => okFlag)
              .flatMap(_.hcursor.downField("result").focus)
      .recover: e =>
        logger.warn("sendPhotoFile failed: {}", e.getMessage)
        None

  def sendDocument(
      chatId: Long,
      file: File,
      caption: Option[String],
      threadId: Option[Long],
      parseMode: Option[String] = Some("Markdown"),
  ): Future[Option[Json]] =
    import org.apache.pekko.http.scaladsl.model.Multipart.FormData
    import org.apache.pekko.http.scaladsl.model.Multipart.FormData.BodyPart

    // Same form layout as sendPhoto, but the file goes under field document with a fixed
    // application/octet-stream type whatever its name.
    val parts = List(
      Some(BodyPart.fromFile("document", ContentType(MediaTypes.`application/octet-stream`), file)),
      Some(BodyPart.Strict("chat_id", HttpEntity(chatId.toString))),
      caption.map(c => BodyPart.Strict("caption", HttpEntity(c))),
      parseMode.map(p => BodyPart.Strict("parse_mode", HttpEntity(p))),
      threadId.map(id => BodyPart.Strict("message_thread_id", HttpEntity(id.toString))),
    ).flatten

    val formData = FormData(parts*)
    val request =
      HttpRequest(HttpMethods.POST, Uri(s"$baseUrl/sendDocument"), entity = formData.toEntity)

    // Response handling matches sendPhoto: errors are logged and folded into None, and only an
    // ok:true reply returns its result.
    Http()
      .singleRequest(request)
      .flatMap: response =>
        import org.apache.pekko.stream.Materializer.matFromSystem
        response.entity
          .toStrict(30.seconds)
          .map: strict =>
            val body   = strict.data.utf8String
            val json   = parse(body).toOption
            val okFlag = json.flatMap(_.hcursor.downField("ok").as[Boolean].toOption).getOrElse(false)
            if !okFlag then
              val detail = json
                .flatMap(_.hcursor.downField("description").as[String].toOption)
                .getOrElse(body.take(200))
              logger.warn("sendDocumentFile API error: {}", detail)
            json
              .filter(_ => okFlag)
              .flatMap(_.hcursor.downField("result").focus)
      .recover: e =>
        logger.warn("sendDocumentFile failed: {}", e.getMessage)
        None

  /**
   * Returns result.file_path from getFile; a reply without it gives None, while API errors fail
   * the Future.
   */
  def getFilePath(fileId: String): Future[Option[String]] =
    callApi(
      "getFile",
      Some(Json.obj("file_id" -> Json.fromString(fileId))),
      timeout = 35000,
    ).map: json =>
      json.hcursor.downField("result").downField("file_path").as[String].toOption

  /**
   * The file endpoint sits beside, not under, baseUrl: <api>/file/bot<token>/<path>, with path
   * appended as given.
   */
  def downloadFile(path: String): Future[Array[Byte]] =
    import org.apache.pekko.stream.Materializer.matFromSystem
    val request = HttpRequest(uri = Uri(s"${apiBaseUrl.stripSuffix("/")}/file/bot$botToken/$path"))
    Http()
      .singleRequest(request)
      .flatMap: response =>
        // Non-2xx responses fail the Future after discardBytes drains the unused entity so the
        // connection is not left holding it; successful bodies are buffered fully in memory with a
        // 30 second read limit.
        if response.status.isSuccess() then
          response.entity
            .toStrict(30.seconds)
            .map(strict => strict.data.toArray)
        else
          response.entity.discardBytes()
          Future.failed(new RuntimeException(s"Download failed: ${response.status}"))

  /**
   * Returns the whole parsed reply, not just result, so each caller chooses how to read result.
   * The HTTP status is not checked; the ok field decides. The Future fails on transport errors, on
   * a body that takes longer than timeout milliseconds to read, on non-JSON bodies and on replies
   * whose ok is not true, with a message naming the method and Telegram's description, or "Unknown
   * error" when there is none.
   */
  private def callApi(
      method: String,
      body: Option[Json],
      timeout: Int,
  ): Future[Json] =
    val url     = s"$baseUrl/$method"
    // A body means a JSON POST serialised without whitespace; no body means a plain GET.
    val request = body match
      case Some(json) =>
        HttpRequest(
          HttpMethods.POST,
          Uri(url),
          entity = HttpEntity(ContentTypes.`application/json`, json.noSpaces),
        )
      case None =>
        HttpRequest(uri = Uri(url))

    Http()
      .singleRequest(request)
      .flatMap: response =>
        import org.apache.pekko.stream.Materializer.matFromSystem
        response.entity
          .toStrict(timeout.millis)
          .map: strict =>
            val body = strict.data.utf8String
            parse(body) match
              case Right(json) =>
                val ok = json.hcursor.downField("ok").as[Boolean].getOrElse(false)
                if !ok then
                  val desc = json.hcursor.downField("description").as[String].getOrElse("Unknown error")
                  throw new RuntimeException(s"Telegram API error ($method): $desc")
                json
              case Left(e) =>
                throw new RuntimeException(s"Failed to parse Telegram response ($method): ${e.message}")

object TelegramBotClient:

  /** Extractors for fields of a Telegram update given as Circe Json. */
  object MessageFields extends LazyLogging:
    /**
     * Each getter walks down from the update's message object and gives None when any step is
     * absent or of the wrong type, so an update without a message key gives None from all of them.
     */
    def getText(json: Json): Option[String]            = json.hcursor.downField("message").downField("text").as[String].toOption
    def getChatId(json: Json): Option[Long]            = json.hcursor.downField("message").downField("chat").downField("id").as[Long].toOption
    def getMessageId(json: Json): Option[Long]         = json.hcursor.downField("message").downField("message_id").as[Long].toOption
    def getSenderUsername(json: Json): Option[String]  = json.hcursor.downField("message").downField("from").downField("username").as[String].toOption
    def getSenderFirstName(json: Json): Option[String] = json.hcursor.downField("message").downField("from").downField("first_name").as[String].toOption
    def getChatTitle(json: Json): Option[String]       = json.hcursor.downField("message").downField("chat").downField("title").as[String].toOption
    def getChatType(json: Json): Option[String]        = json.hcursor.downField("message").downField("chat").downField("type").as[String].toOption
    def getThreadId(json: Json): Option[Long]          = json.hcursor.downField("message").downField("message_thread_id").as[Long].toOption

    /**
     * True only if photo is present and is an array; getPhotoFileId can still give None when that
     * array is empty.
     */
    def hasPhoto(json: Json): Boolean =
      json.hcursor.downField("message").downField("photo").focus.exists(_.isArray)

    // Uses the file id of the last listed photo size
    def getPhotoFileId(json: Json): Option[String] =
      // An empty array, a non-array value or a last entry without a string file_id gives None.
      val cursor = json.hcursor.downField("message").downField("photo")
      cursor.as[List[Json]].toOption.flatMap(photos =>
        photos.lastOption.flatMap(_.hcursor.downField("file_id").as[String].toOption)
      )

    def getDocumentFileId(json: Json): Option[String] =
      json.hcursor.downField("message").downField("document").downField("file_id").as[String].toOption

    def getDocumentFileName(json: Json): Option[String] =
      json.hcursor.downField("message").downField("document").downField("file_name").as[String].toOption

    def getDocumentMimeType(json: Json): Option[String] =
      json.hcursor.downField("message").downField("document").downField("mime_type").as[String].toOption

    def getDocumentFileSize(json: Json): Option[Long] =
      json.hcursor.downField("message").downField("document").downField("file_size").as[Long].toOption

    /**
     * Unlike hasPhoto, any present document value counts, whatever its JSON type.
     */
    def hasDocument(json: Json): Boolean =
      json.hcursor.downField("message").downField("document").focus.isDefined

    def getCaption(json: Json): Option[String] =
      json.hcursor.downField("message").downField("caption").as[String].toOption

    /**
     * None when the message is not a reply or the replied-to message has no from.id.
     */
    def getReplyToSenderId(json: Json): Option[Long] =
      json.hcursor.downField("message").downField("reply_to_message").downField("from").downField("id").as[Long].toOption

    /**
     * A missing or non-boolean is_forum reads as false.
     */
    def isForum(json: Json): Boolean =
      json.hcursor.downField("message").downField("chat").downField("is_forum").as[Boolean].getOrElse(false)

    /**
     * Gives a name only when the message replies to a forum_topic_created service message; other
     * replies give None.
     */
    def getForumTopicName(json: Json): Option[String] =
      json.hcursor.downField("message").downField("reply_to_message").downField("forum_topic_created").downField("name").as[String].toOption
