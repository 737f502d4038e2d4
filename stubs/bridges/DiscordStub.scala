package stubs

// STAND-IN for Discord in tests: the REST API (https://discord.com/api/v10: users/@me,
// gateway/bot, application commands, interaction callbacks, channel messages and file uploads) and
// the gateway WebSocket (HELLO, IDENTIFY -> READY, RESUME -> RESUMED, heartbeat ACKs, dispatches).
// It keeps every message and interaction answer the bot sends and dispatches to the bot the
// MESSAGE_CREATE / INTERACTION_CREATE events a test gives it. Point the bridge at it with the
// bridge config key `api-base-url` = apiBaseUrl; /gateway/bot then names this stub's gateway.

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.ws.{Message, TextMessage}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream.OverflowStrategy
import org.apache.pekko.stream.scaladsl.{Flow, Sink, Source, SourceQueueWithComplete}

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/** A Discord REST + gateway stand-in listening on 127.0.0.1 (port 0 picks a free port). */
final class DiscordStub(port: Int = 0, val botId: String = "900000000000000001", val botUsername: String = "hefty-bot", heartbeatIntervalMs: Int = 30000)(using
    system: ActorSystem[?]
):
  private given ExecutionContext = system.executionContext

  private val ids = new AtomicLong(1000)
  private val sequence = new AtomicLong(0)
  private val sent = new CopyOnWriteArrayList[Json]()
  private val interactions = new CopyOnWriteArrayList[Json]()
  private val registeredCommands = new CopyOnWriteArrayList[Json]()
  private val sockets = new CopyOnWriteArrayList[SourceQueueWithComplete[Message]]()
  @volatile private var identified = false

  private def json(value: Json, status: StatusCode = StatusCodes.OK): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, value.noSpaces))

  private def dispatch(eventType: String, data: Json): Json =
    Json.obj("op" -> Json.fromInt(0), "t" -> Json.fromString(eventType), "s" -> Json.fromLong(sequence.incrementAndGet()), "d" -> data)

  private def broadcast(frame: Json): Unit = sockets.asScala.foreach(_.offer(TextMessage(frame.noSpaces)))

  /** Answers the bot's gateway frames on one connection. */
  private def onFrame(out: SourceQueueWithComplete[Message], text: String): Unit =
    parse(text).toOption.foreach { frame =>
      frame.hcursor.downField("op").as[Int].getOrElse(-1) match
        case 1 => out.offer(TextMessage(Json.obj("op" -> Json.fromInt(11)).noSpaces))
        case 2 =>
          identified = true
          out.offer(TextMessage(dispatch("READY", Json.obj(
            "v" -> Json.fromInt(10),
            "session_id" -> Json.fromString("stub-session"),
            "resume_gateway_url" -> Json.fromString(gatewayUrl),
            "application_id" -> Json.fromString(botId),
            "application" -> Json.obj("id" -> Json.fromString(botId)),
            "user" -> Json.obj("id" -> Json.fromString(botId), "username" -> Json.fromString(botUsername), "bot" -> Json.True),
          )).noSpaces))
        case 6 =>
          identified = true
          out.offer(TextMessage(dispatch("RESUMED", Json.obj()).noSpaces))
        case _ =>
    }

  private def gatewayFlow: Flow[Message, Message, Any] =
    val (out, source) = Source.queue[Message](64, OverflowStrategy.dropHead).preMaterialize()
    sockets.add(out)
    out.offer(TextMessage(Json.obj("op" -> Json.fromInt(10), "d" -> Json.obj("heartbeat_interval" -> Json.fromInt(heartbeatIntervalMs))).noSpaces))
    val in = Sink.foreach[Message] {
      case TextMessage.Strict(text) => onFrame(out, text)
      case TextMessage.Streamed(stream) => stream.runFold("")(_ + _).foreach(onFrame(out, _))
      case _ =>
    }
    Flow.fromSinkAndSourceCoupled(in, source.watchTermination() { (_, done) => done.onComplete(_ => sockets.remove(out)) })

  /** A sent message as Discord returns it. */
  private def messageJson(channelId: String, content: Json): Json =
    Json.obj(
      "id" -> Json.fromString(ids.incrementAndGet().toString),
      "channel_id" -> Json.fromString(channelId),
      "content" -> content,
      "author" -> Json.obj("id" -> Json.fromString(botId), "username" -> Json.fromString(botUsername), "bot" -> Json.True),
    )

  private val routes: Route =
    concat(
      path("gateway") {
        handleWebSocketMessages(gatewayFlow)
      },
      pathPrefix("api" / "v10") {
        concat(
          path("users" / "@me") {
            get(complete(json(Json.obj("id" -> Json.fromString(botId), "username" -> Json.fromString(botUsername), "bot" -> Json.True))))
          },
          path("gateway" / "bot") {
            get(complete(json(Json.obj("url" -> Json.fromString(gatewayUrl), "shards" -> Json.fromInt(1)))))
          },
          path("applications" / Segment / "commands") { _ =>
            put {
              entity(as[String]) { body =>
                val commands = parse(body).toOption.flatMap(_.asArray).getOrElse(Vector.empty)
                registeredCommands.clear()
                registeredCommands.addAll(commands.asJava)
                complete(json(Json.fromValues(commands)))
              }
            }
          },
          path("interactions" / Segment / Segment / "callback") { (id, token) =>
            post {
              entity(as[String]) { body =>
                interactions.add(Json.obj("interactionId" -> Json.fromString(id), "token" -> Json.fromString(token))
                  .deepMerge(parse(body).getOrElse(Json.obj())))
                complete(StatusCodes.NoContent)
              }
            }
          },
          path("channels" / Segment / "messages") { channelId =>
            post {
              extractStrictEntity(10.seconds) { entity =>
                if entity.contentType.mediaType.isMultipart then
                  complete(Unmarshal(entity).to[Multipart.FormData].flatMap { form =>
                    form.parts.mapAsync(1)(_.toStrict(10.seconds)).runFold(Json.obj("channel_id" -> Json.fromString(channelId))) { (acc, part) =>
                      part.filename match
                        case Some(name) => acc.deepMerge(Json.obj("file" -> Json.fromString(name), "fileSize" -> Json.fromInt(part.entity.data.length)))
                        case None => acc.deepMerge(parse(part.entity.data.utf8String).getOrElse(Json.obj()))
                    }
                  }.map { recorded =>
                    sent.add(recorded)
                    json(messageJson(channelId, recorded.hcursor.downField("content").focus.getOrElse(Json.Null)))
                  })
                else
                  val body = parse(entity.data.utf8String).getOrElse(Json.obj())
                  sent.add(Json.obj("channel_id" -> Json.fromString(channelId)).deepMerge(body))
                  complete(json(messageJson(channelId, body.hcursor.downField("content").focus.getOrElse(Json.Null))))
              }
            }
          },
        )
      },
    )

  private val binding = Await.result(Http().newServerAt("127.0.0.1", port).bind(routes), 10.seconds)

  private val root = s"127.0.0.1:${binding.localAddress.getPort}"

  /** The value for the bridge's `api-base-url`. */
  val apiBaseUrl: String = s"http://$root/api/v10"

  /** The gateway address that /gateway/bot returns. */
  val gatewayUrl: String = s"ws://$root/gateway"

  /** True once a bot has sent IDENTIFY or RESUME on a gateway connection. */
  def isIdentified: Boolean = identified

  /** Dispatches a MESSAGE_CREATE from a user (a DM unless guildId is given); returns its data. */
  def sendUserMessage(channelId: String, authorId: String, username: String, content: String, guildId: Option[String] = None, mentionBot: Boolean = false): Json =
    val data = Json.obj(
      "id" -> Json.fromString(ids.incrementAndGet().toString),
      "channel_id" -> Json.fromString(channelId),
      "content" -> Json.fromString(if mentionBot then s"<@$botId> $content" else content),
      "author" -> Json.obj("id" -> Json.fromString(authorId), "username" -> Json.fromString(username), "global_name" -> Json.fromString(username)),
      "mentions" -> Json.arr((if mentionBot then List(Json.obj("id" -> Json.fromString(botId))) else Nil)*),
      "attachments" -> Json.arr(),
    ).deepMerge(guildId.fold(Json.obj())(g => Json.obj("guild_id" -> Json.fromString(g))))
    broadcast(dispatch("MESSAGE_CREATE", data))
    data

  /** Dispatches an INTERACTION_CREATE for a slash command (in a DM). */
  def sendSlashCommand(channelId: String, userId: String, username: String, command: String, options: Map[String, String] = Map.empty): Json =
    val data = Json.obj(
      "id" -> Json.fromString(ids.incrementAndGet().toString),
      "token" -> Json.fromString(s"token-${ids.get()}"),
      "type" -> Json.fromInt(2),
      "channel_id" -> Json.fromString(channelId),
      "user" -> Json.obj("id" -> Json.fromString(userId), "username" -> Json.fromString(username)),
      "data" -> Json.obj(
        "name" -> Json.fromString(command),
        "options" -> Json.fromValues(options.map((k, v) => Json.obj("name" -> Json.fromString(k), "value" -> Json.fromString(v)))),
      ),
    )
    broadcast(dispatch("INTERACTION_CREATE", data))
    data

  /** Sends any raw frame to every connected bot. */
  def sendFrame(frame: Json): Unit = broadcast(frame)

  /** Messages the bot posted (JSON body, or for uploads the file name and payload), oldest first. */
  def sentMessages: List[Json] = sent.asScala.toList

  /** Texts the bot posted to a channel. */
  def textsSentTo(channelId: String): List[String] =
    sentMessages.filter(_.hcursor.downField("channel_id").as[String].contains(channelId)).flatMap(_.hcursor.downField("content").as[String].toOption)

  /** Interaction callbacks the bot made, oldest first. */
  def interactionResponses: List[Json] = interactions.asScala.toList

  /** The slash commands last registered. */
  def commands: List[Json] = registeredCommands.asScala.toList

  def stop(): Unit =
    sockets.asScala.foreach(_.complete())
    Await.result(binding.unbind(), 10.seconds)

object DiscordStub:
  /** Runs the stand-in by hand: `DiscordStub [port]` (default 8082); see [[BridgeConsole]]. */
  def main(args: Array[String]): Unit =
    BridgeConsole.run(args, 8082) { port =>
      val stub = new DiscordStub(port)
      println(s"Discord stand-in listening on ${stub.apiBaseUrl} (the bridge's api-base-url)")
      stub
    }(_.sentMessages, (stub, channelId, text) => stub.sendUserMessage(channelId, channelId, BridgeConsole.Username, text))
