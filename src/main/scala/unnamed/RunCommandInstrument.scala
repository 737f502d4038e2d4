package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.{InvocationContext, _}
import io.circe.Json

import java.io.{ByteArrayOutputStream, File, InputStream}
import java.nio.charset.StandardCharsets
import java.util.concurrent.{CompletableFuture, TimeUnit}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
  * Run a shell command and return stdout/stderr.
  *
  * This is an exclusive instrument.
  *
  * == Usage ==
  *
  * {{{
  * // Simple: pass the full command (uses the platform shell)
  * run_command({ "command": "echo hello" })
  *
  * // Preferred: executable plus literal arguments (no shell, no quoting)
  * run_command({ "command": "cp", "args": ["/tmp/source.txt", "/tmp/dest.txt"], "cwd": "." })
  *
  * // With working directory
  * run_command({ "command": "npm", "args": ["test"], "cwd": "./my-project" })
  *
  * // Windows shell built-ins still require the command-only mode
  * run_command({ "command": "dir /w" })
  * }}}
  *
  * == Access Mode ==
  *
  * This instrument uses `AccessMode.Exclusive`.
  */
object RunCommandInstrument extends Instrument with LazyLogging {

  /** Poll interval (ms) while waiting for the command to exit. */
  private val ExitPollMs = 100L

  /** Short grace period for draining piped output after we destroy a process. */
  private val StopDrainBudgetMs = 2000L

  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = "run_command",
    category = InstrumentCategory.Shell,
    description =
      "Execute a shell command and return its output. " +
        "When `args` is provided, the executable is launched directly without a shell " +
        "and each argument is passed literally, with no quoting or shell expansion. " +
        "When `args` is omitted, the full `command` string runs through the platform " +
        "shell (cmd on Windows, sh elsewhere); shell built-ins such as cmd's `dir` and " +
        "`copy` require this command-only mode.",
    accessMode = AccessMode.Exclusive,
    platform = Platform.All,
    inputSchema = InstrumentHelpers.makeSchemaWithRequired(
      List("command"),
      "command" -> InstrumentHelpers.prop("string", "The executable or full command to run. When used with `args`, this should be just the command name (e.g. \"cp\", \"ls\"). When `args` is omitted, this can be the full command line (e.g. \"cp /source /dest\")."),
      "args" -> InstrumentHelpers.arrayProp("string", "Arguments to pass to the command. Prefer this over embedding arguments in the `command` string. Example: [\"/path/to/source\", \"/path/to/dest\"]"),
      "cwd" -> InstrumentHelpers.prop("string", "Working directory (optional)"),
      "timeout" -> InstrumentHelpers.prop("integer", "Timeout in milliseconds (optional)")
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "stdout" -> InstrumentHelpers.prop("string", "Standard output"),
        "stderr" -> InstrumentHelpers.prop("string", "Standard error"),
        "exitCode" -> InstrumentHelpers.prop("integer", "Exit code")
      )
    ),
    sideEffects = List("shell", "process"),
    defaultTimeoutMs = 300000L,
    maxTimeoutMs = 600000L
  )

  val name: String = metadata.name
  val origin: InstrumentOrigin = InstrumentOrigin.Internal
  val riskLevel: RiskLevel = RiskLevel.fromSideEffects(metadata.sideEffects, metadata.category)

  def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    Future(runCommand(json, context))
  }

  /** Start a daemon thread that fully drains a stream into a string,
    * completing the returned future with the captured output once EOF is reached (or
    * exceptionally if the stream errors). Draining continuously keeps the pipe from
    * filling up so the launched process does not block writing output. */
  private def drainStream(stream: InputStream, streamName: String): CompletableFuture[String] = {
    val future = new CompletableFuture[String]()
    val thread = new Thread(() => {
      val chunk = new Array[Byte](8192)
      val buffer = new ByteArrayOutputStream()

      try {
        var read = stream.read(chunk, 0, chunk.length)

        while (read != -1) {
          buffer.write(chunk, 0, read)
          read = stream.read(chunk, 0, chunk.length)
        }

        // Decoding once, after EOF, keeps a multi-byte UTF-8 character that spans two 8192-byte
        // chunks intact.
        future.complete(new String(buffer.toByteArray, StandardCharsets.UTF_8))
        logger.debug("run_command stream drained: stream={}, bytes={}", streamName, buffer.size())
      } catch {
        case e: Throwable =>
          future.completeExceptionally(e): Unit
      } finally {
        // The stream is closed whether draining ended at EOF or with an error.
        stream.close()
      }
    }, "run-command-stream-drain")
    // Daemon, so a drain thread still blocked on an open pipe never keeps the JVM alive.
    thread.setDaemon(true)
    thread.start()
    future
  }

  /** Wait (bounded) for a drain thread to hit EOF. */
  private def awaitDrain(future: CompletableFuture[String]): String = {
    // Throws TimeoutException after 2000 ms, for example when a pipe stays open after the process
    // is destroyed.
    future.get(StopDrainBudgetMs, TimeUnit.MILLISECONDS)
  }

  /** Gather captured output. When the command was stopped we wait at most the short
    * drain budget and fall back to an empty string; otherwise we wait for EOF. */
  private def awaitOutput(future: CompletableFuture[String], stopped: Boolean): String =
    // When stopped, any timeout or stream error yields an empty string. Otherwise get() blocks
    // until EOF, and a failed drain throws, which the Try around runProcess reports as
    // LAUNCH_FAILED.
    if (stopped) Try(awaitDrain(future)).toOption.getOrElse("") else future.get()

  def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  private def runCommand(json: Json, context: InvocationContext): InstrumentResult = {
    // A missing or non-string command becomes the empty string rather than failing here.
    val command = json.hcursor.get[String]("command").getOrElse("")

    // An empty or malformed args array counts as absent and selects shell mode.
    val args = json.hcursor.get[List[String]]("args").toOption.filter(_.nonEmpty)

    // If no cwd is specified, use the activity directory when available
    val cwd = json.hcursor.get[String]("cwd").toOption
      .filter(_.trim.nonEmpty)
      .orElse(context.activityDir.map(_.toString))

    // With args: launch the executable directly so each argument is passed literally
    // (no shell quoting or expansion). Without args: route the full command line
    // through the platform shell.
    val builder = args match {
      case Some(argList) =>
        // The command is argv[0]; every list element is passed as exactly one argument.
        new ProcessBuilder((command :: argList): _*)
      case None =>
        val platform = Platform.current
        if (platform == Platform.Windows) {
          logger.debug("run_command: launching Windows shell with UTF-8 code page (chcp 65001)")
        }
        // On Windows, chcp 65001 switches the console to the UTF-8 code page first, so output
        // matches the UTF-8 decoding in drainStream; >nul hides chcp's own message.
        new ProcessBuilder((if (platform == Platform.Windows) List("cmd", "/c", "chcp 65001 >nul & " + command) else List("sh", "-c", command)): _*)
    }

    // Without a usable cwd, the child inherits the JVM's working directory; a blank cwd counts as
    // absent.
    cwd.foreach(dir => builder.directory(new File(dir)))
    // stderr keeps its own pipe, so it needs its own drain thread as well.
    builder.redirectErrorStream(false)

    logger.debug(
      "run_command launch: mode={}, command={}, args={}, cwd={}",
      if (args.isDefined) "argv" else "shell",
      command,
      args.map(_.mkString("[", ", ", "]")).getOrElse("none"),
      cwd.getOrElse("(inherited)")
    )

    def runProcess(builder: ProcessBuilder, args: Option[Seq[String]], context: InvocationContext, command: String): InstrumentResult = {
      val process = builder.start()
      // The command gets no input; closing its stdin lets programs that read it see EOF.
      Try(process.getOutputStream.close())
      val mode = if (args.isDefined) "argv" else "shell"

      // Continuously drain both pipes on background threads so a command producing a lot
      // of output cannot block on a full pipe while we wait for it to exit.
      val stdout = drainStream(process.getInputStream, "stdout")
      val stderr = drainStream(process.getErrorStream, "stderr")

      val stopRequested = context.stopRequested
      var stopped = false

      // Poll for exit so a stop request can interrupt the wait. On stop, destroy the
      // process; its pipes then close and the drain threads reach EOF.
      while (!process.waitFor(ExitPollMs, TimeUnit.MILLISECONDS)) {
        // The stopped flag makes the destroy happen once; the loop keeps polling until the process
        // has actually exited.
        if (!stopped && stopRequested()) {
          stopped = true
          // pid() can throw on some platforms, so the log falls back to "unknown".
          val pid = Try(processId(process)).map(_.toString).getOrElse(unknownPid)
          logger.debug("run_command stop requested: destroying process (mode={}, pid={}, command={})", mode, pid, command.take(200))
          process.destroyForcibly()
        }
      }

      // A background child can keep the pipes open after the process exits, so keep honouring
      // stop requests while the drain threads wait for EOF.
      val drained = CompletableFuture.allOf(stdout, stderr)
      while (!stopped && !drained.isDone) {
        if (stopRequested()) stopped = true
        else Try(drained.get(ExitPollMs, TimeUnit.MILLISECONDS))
      }

      val out = awaitOutput(stdout, stopped)
      val err = awaitOutput(stderr, stopped)
      // Safe without blocking, since the loop above only ends once waitFor reports exit.
      val exitCode = process.exitValue()

      if (stopped) {
        logger.debug("run_command stopped: command={}", command)
        // A stop wins over the exit code, because a forcibly destroyed process reports no
        // meaningful code.
        InstrumentResult.stdio(out, "Terminated by stop request\n" + err, status = InstrumentResultStatus.Error, error = Some(InstrumentError("STOPPED", s"Command '$command' terminated by stop request", None)))
      } else if (exitCode == 0) {
        InstrumentResult.stdio(out, err)
      } else {
        val errorOutput = s"Exit code: $exitCode\n$err"
        InstrumentResult.stdio(out, errorOutput, status = InstrumentResultStatus.Error, error = Some(InstrumentError("NON_ZERO_EXIT", s"Command exited with code $exitCode", None)))
      }
    }

    // This catches failures from start() and from collecting output; both are reported as
    // LAUNCH_FAILED.
    Try(runProcess(builder, args, context, command)) match {
      case Success(result) => result
      case Failure(e) =>
        logger.warn("run_command failed to launch '{}': {}", command, e.getMessage)
        InstrumentHelpers.error("LAUNCH_FAILED", s"Failed to launch command '$command': ${e.getMessage}")
    }
  }

  private def processId(process: Process): Long =
    process.pid()

  private def unknownPid: String = "unknown"
}
