package stubs

// STAND-IN for the Telegram Bot API (https://api.telegram.org) in tests: a local HTTP server that
// answers the Bot API methods the Telegram bridge calls (getMe, deleteWebhook, setMyCommands,
// getUpdates, sendMessage, sendPhoto, sendDocument, getFile and file downloads). It keeps every
// message the bot sends and hands the bridge the updates a test gives it. Point the bridge at it
// with the bridge config key `api-base-url` = baseUrl.

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList}
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/** A Telegram Bot API stand-in listening on 127.0.0.1 (port 0 picks a free port). */
final class TelegramStub(port: Int = 0, val botId: Long = 4242L, val botUsername: String = "hefty_test_bot")(using system: ActorSystem[?]):
  private given ExecutionContext = system.executionContext

  private val updateIds = new AtomicLong(1)
  private val messageIds = new AtomicLong(100)
  private val updates = new CopyOnWriteArrayList[Json]()
  private val sent = new CopyOnWriteArrayList[Json]()
  private val files = new ConcurrentHashMap[String, Array[Byte]]()

  private def ok(result: Json): HttpResponse =
    HttpResponse(entity = HttpEntity(ContentTypes.`application/json`, Json.obj("ok" -> Json.True, "result" -> result).noSpaces))

  private def fields(entity: HttpEntity.Strict): Map[String, Json] =
    if entity.contentType.mediaType.isMultipart then Map.empty
    else parse(entity.data.utf8String).toOption.flatMap(_.asObject).map(_.toMap).getOrElse(Map.empty)

  private def record(method: String, values: Map[String, Json]): Json =
    val message = Json.obj(
      "message_id" -> Json.fromLong(messageIds.incrementAndGet()),
      "chat" -> Json.obj("id" -> values.getOrElse("chat_id", Json.Null)),
      "text" -> values.getOrElse("text", values.getOrElse("caption", Json.Null)),
    )
    sent.add(Json.obj("method" -> Json.fromString(method)).deepMerge(Json.fromFields(values)))
    message

  /** Form fields of a multipart upload; the uploaded file is recorded by its file name. */
  private def formFields(entity: HttpEntity.Strict): Future[Map[String, Json]] =
    org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal(entity).to[Multipart.FormData].flatMap { form =>
      form.parts.mapAsync(1)(part => part.toStrict(10.seconds)).runFold(Map.empty[String, Json]) { (acc, part) =>
        val value = part.filename.fold(Json.fromString(part.entity.data.utf8String))(name => Json.fromString(name))
        acc + (part.name -> value)
      }
    }

  private val routes: Route =
    concat(
      // Methods are called as /bot<token>/<method>.
      path(Segment / Segment) { (bot, method) =>
        validate(bot.startsWith("bot"), "not a Bot API path") {
        extractStrictEntity(10.seconds) { entity =>
          val in = fields(entity)
          method match
            case "getMe" =>
              complete(ok(Json.obj("id" -> Json.fromLong(botId), "is_bot" -> Json.True, "first_name" -> Json.fromString("Hefty"), "username" -> Json.fromString(botUsername))))
            case "deleteWebhook" | "setMyCommands" =>
              sent.add(Json.obj("method" -> Json.fromString(method)).deepMerge(Json.fromFields(in)))
              complete(ok(Json.True))
            case "getUpdates" =>
              val offset = in.get("offset").flatMap(_.asNumber).flatMap(_.toLong).getOrElse(0L)
              // Updates below the offset are confirmed and dropped, as Telegram does.
              updates.removeIf(u => u.hcursor.downField("update_id").as[Long].exists(_ < offset))
              // Long polling, held at most one second so tests stay fast.
              complete(Future {
                val deadline = System.currentTimeMillis() + 1000
                while updates.isEmpty && System.currentTimeMillis() < deadline do Thread.sleep(20)
                ok(Json.fromValues(updates.asScala.toList))
              })
            case "sendMessage" =>
              complete(ok(record(method, in)))
            case "sendPhoto" | "sendDocument" =>
              complete(formFields(entity).map(values => ok(record(method, values))))
            case "getFile" =>
              val fileId = in.get("file_id").flatMap(_.asString).getOrElse("")
              complete(ok(Json.obj("file_id" -> Json.fromString(fileId), "file_path" -> Json.fromString(s"files/$fileId"))))
            case other =>
              complete(HttpResponse(StatusCodes.NotFound, entity = HttpEntity(ContentTypes.`application/json`,
                Json.obj("ok" -> Json.False, "description" -> Json.fromString(s"Not Found: method $other")).noSpaces)))
        }
        }
      },
      path("file" / Segment / "files" / Segment) { (_, fileId) =>
        Option(files.get(fileId)).fold(complete(StatusCodes.NotFound))(bytes => complete(HttpEntity(bytes)))
      },
    )

  private val binding = Await.result(Http().newServerAt("127.0.0.1", port).bind(routes), 10.seconds)

  /** The value for the bridge's `api-base-url`. */
  val baseUrl: String = s"http://127.0.0.1:${binding.localAddress.getPort}"

  /** Queues a text message from a user, as getUpdates will deliver it; returns its update. */
  def sendUserMessage(chatId: Long, text: String, username: String, firstName: String = "Test", chatType: String = "private", replyToBot: Boolean = false): Json =
    val updateId = updateIds.getAndIncrement()
    val message = Json.obj(
      "message_id" -> Json.fromLong(messageIds.incrementAndGet()),
      "from" -> Json.obj("id" -> Json.fromLong(chatId.abs), "is_bot" -> Json.False, "first_name" -> Json.fromString(firstName), "username" -> Json.fromString(username)),
      "chat" -> Json.obj("id" -> Json.fromLong(chatId), "type" -> Json.fromString(chatType), "title" -> Json.fromString("Test group")),
      "date" -> Json.fromLong(System.currentTimeMillis() / 1000),
      "text" -> Json.fromString(text),
    ).deepMerge(
      if replyToBot then Json.obj("reply_to_message" -> Json.obj("from" -> Json.obj("id" -> Json.fromLong(botId))))
      else Json.obj()
    )
    val update = Json.obj("update_id" -> Json.fromLong(updateId), "message" -> message)
    updates.add(update)
    update

  /** Queues a raw update (its update_id is assigned here). */
  def addUpdate(message: Json): Unit =
    updates.add(Json.obj("update_id" -> Json.fromLong(updateIds.getAndIncrement()), "message" -> message))

  /** Makes a file downloadable under the given file_id. */
  def addFile(fileId: String, bytes: Array[Byte]): Unit = files.put(fileId, bytes)

  /** Every call the bot made that sends something: method name plus its fields, oldest first. */
  def sentMessages: List[Json] = sent.asScala.toList.filter(_.hcursor.downField("method").as[String].exists(_.startsWith("send")))

  /** Texts of the sendMessage calls to a chat. */
  def textsSentTo(chatId: Long): List[String] =
    sentMessages.filter(_.hcursor.downField("chat_id").as[Long].contains(chatId)).flatMap(_.hcursor.downField("text").as[String].toOption)

  def stop(): Unit = Await.result(binding.unbind(), 10.seconds)

object TelegramStub:
  /** Runs the stand-in by hand: `TelegramStub [port]` (default 8081); see [[BridgeConsole]]. */
  def main(args: Array[String]): Unit =
    BridgeConsole.run(args, 8081) { port =>
      val stub = new TelegramStub(port)
      println(s"Telegram stand-in listening on ${stub.baseUrl} (the bridge's api-base-url)")
      stub
    }(_.sentMessages, (stub, chatId, text) => stub.sendUserMessage(chatId.toLong, text, BridgeConsole.Username))
