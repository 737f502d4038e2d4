package stubs

// Runs the Telegram and Discord stand-ins by hand (their `main`s): prints what the bot sends and
// turns each line typed on standard input into a user message.

import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors

import scala.io.StdIn

private[stubs] object BridgeConsole:

  /** The user every typed message comes from; link it as the account's Telegram or Discord name. */
  val Username = "user"

  /** Starts the stand-in `start` builds on the port of `args` (else `defaultPort`), prints each
    * message it records the bot sending, and hands each typed line `<chat id> <text>` to `send`.
    * The stand-in keeps running once standard input ends. */
  def run[S](args: Array[String], defaultPort: Int)(start: Int => ActorSystem[?] ?=> S)(sent: S => List[Json], send: (S, String, String) => Unit): Unit =
    given ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "bridge-stub")
    val stub = start(args.headOption.map(_.toInt).getOrElse(defaultPort))
    val printer = new Thread(() =>
      var shown = 0
      while true do
        val all = sent(stub)
        all.drop(shown).foreach(m => println(s"bot: ${m.noSpaces}"))
        shown = all.size
        Thread.sleep(200)
    )
    printer.setDaemon(true)
    printer.start()
    println(s"Type a user message as: <chat id> <text> (from the user '$Username')")
    Iterator.continually(StdIn.readLine()).takeWhile(_ != null).map(_.trim).filter(_.nonEmpty).foreach { line =>
      line.split("\\s+", 2) match
        case Array(id, text) => send(stub, id, text)
        case _ => println("Type: <chat id> <text>")
    }
    Thread.currentThread().join()
