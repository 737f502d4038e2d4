package unnamed

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.{CompletableFuture, TimeUnit, TimeoutException}
import scala.sys.process.{Process, ProcessIO}
import scala.util.{Failure, Success, Try}

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.decode
import io.circe.syntax.*

import unnamed.CliSupport.{emptyString, exitCodeOf, readErrorInto, readOutputInto, writeInput}

/** Secret store backed by the platform default keyring via CLI tools.
 *  Each secret is stored as a separate entry in the keyring.
 *  A manifest entry tracks the list of keys for each account.
 *  Supports macOS (security), Linux (secret-tool), and Windows (cmdkey).
 *
 *  @param serviceName   
 *              Service/application identifier stored in the keyring.
 *  @param cliRunner     
 *              Runs the CLI commands.
 */
class KeyringStore(serviceName: String, cliRunner: KeyringStore.CliRunner) extends SecretStore with LazyLogging:

  import KeyringStore.*
  
  /** Special key used to store the manifest of all secret keys for an account. */
  private val ManifestKey = "__keys__"

  /** Marker entry used to probe whether the keyring is usable.
   *  A missing probe entry is a normal, successful read-only check. */
  private val ProbeAccount = "__hefty_probe__"

  private val ProbeKey = "__hefty_probe__"

  /** Hashes the account name to produce a stable, opaque keyring label. */
  private def hashAccount(account: String): String =
    val digest = MessageDigest.getInstance("SHA-256").digest(account.getBytes("UTF-8"))
    "hefty-" + digest.map("%02x".format(_)).mkString.take(32)

  /** Human-readable label for the keyring entry.
   *  The label carries only non-secret metadata (hashed account + secret key),
   *  never the stored secret itself. */
  private def serviceLabel(account: String, key: String): String =
    s"${hashAccount(account)}:$key"

  private def osName: String = sys.props("os.name").toLowerCase

  /** Renders `s` as a PowerShell single-quoted string literal, doubling any quote characters inside. */
  private def powerShellLiteral(s: String): String =
    "'" + s.flatMap(c => if "'\u2018\u2019\u201A\u201B".indexOf(c) >= 0 then s"$c$c" else c.toString) + "'"

  /** Stores a secret in the keyring, returning success or failure.
   *  The account is hashed before being used as the keyring account attribute. */
  private def storeSecret(account: String, key: String, value: String): Try[Unit] =
    val hashed = hashAccount(account)
    val os = osName
    val result = os match
      case s if s.contains("mac") =>
        cliRunner.run(Seq("security", "add-generic-password", "-a", hashed, "-s", serviceName, "-l", serviceLabel(account, key), "-w", value, "-U"),
          cliRunner.workingDirectory)
      case s if s.contains("linux") =>
        cliRunner.run(
          Seq("secret-tool", "store", "--label", serviceLabel(account, key), "service", serviceName, "account", hashed, "key", key),
          Some(value)
        )
      case _ =>
        cliRunner.run(Seq("cmdkey", s"/generic:$serviceName/$hashed", s"/user:${key}", s"/pass:$value"),
          cliRunner.workingDirectory)

    result.flatMap { result =>
      if result.isSuccess then Success(())
      else if result.exitCode == 127 then
        val msg = s"Keyring CLI tool not found (exit code 127) on $os"
        logger.debug(msg)
        Failure(new IOException(msg))
      else
        val msg = s"Keyring store failed (exit ${result.exitCode}): ${result.stderr}"
        logger.warn(msg)
        Failure(new IOException(msg))
    }.recoverWith {
      case ex: IOException =>
        logger.debug("Keyring CLI tool unavailable: {}", ex.getMessage)
        Failure(ex)
    }

  /** Looks up a secret by exact account name. Returns Success(None) if no entry exists. */
  private def lookupSecret(account: String, key: String): Try[Option[String]] =
    val os = osName
    val result = os match
      case s if s.contains("mac") =>
        cliRunner.run(Seq("security", "find-generic-password", "-a", account, "-s", serviceName, "-l", s"$account:$key", "-w"),
          cliRunner.workingDirectory)
      case s if s.contains("linux") =>
        cliRunner.run(Seq("secret-tool", "lookup", "service", serviceName, "account", account, "key", key),
          cliRunner.workingDirectory)
      case _ =>
        cliRunner.run(Seq("cmdkey", "/list"),
          cliRunner.workingDirectory)

    result.flatMap { result =>
      if result.isSuccess then
        if os.contains("win") then
          val target = s"$serviceName/$account"
          val lines = result.stdout.linesIterator.toList
          if lines.exists(_.contains(target)) then
            val script = s"Get-StoredCredential -Target ${powerShellLiteral(target)} | Select-Object -ExpandProperty Password | ConvertFrom-SecureString -AsPlainText"
            cliRunner.run(Seq("powershell", "-Command", script),
              cliRunner.workingDirectory).map { r =>
              val trimmed = r.stdout.trim
              if r.isSuccess && trimmed.nonEmpty then Some(trimmed) else None
            }
          else Success(None)
        else
          val trimmed = result.stdout.trim
          if trimmed.nonEmpty then Success(Some(trimmed)) else Success(None)
      else if result.exitCode == 127 then
        val msg = s"Keyring CLI tool not found (exit code 127) on $os"
        logger.debug(msg)
        Failure(new IOException(msg))
      else
        Success(None)
    }.recoverWith {
      case ex: IOException =>
        logger.debug("Keyring CLI tool unavailable: {}", ex.getMessage)
        Failure(ex)
    }

  /** Looks up a secret using a hashed account. Called by the public API. */
  private def findSecret(account: String, key: String): Try[Option[String]] =
    lookupSecret(hashAccount(account), key)
  
  /** Persists the manifest (list of keys) for the given account as JSON array. */
  private def writeManifest(account: String, list: List[String]): Try[Unit] =
    storeSecret(account, ManifestKey, list.asJson.noSpaces)
  
  /** Probes the keyring using a READ-ONLY lookup of a marker entry.
   *  Missing entry means success, as the probe just verifies CLI and keyring readiness. */
  def probeKeyring(): Try[Unit] =
    lookupSecret(ProbeAccount, ProbeKey).fold(
      ex =>
        logger.debug("Keyring probe failed: {}", ex.getMessage)
        Failure(ex),
      _ => 
        logger.debug("Keyring read-only probe succeeded — CLI available and secret service reachable")
        Success(())
    )

  // -- SecretStore implementation --

  override def loadSecrets(account: String): Try[UserSecrets] =
    findSecret(account, ManifestKey).flatMap {
      case Some(json) =>
        decode[List[String]](json) match
          case Right(list) => Success(list)
          case Left(ex) =>
            logger.debug("Failed to parse keyring manifest for user [error={}]", ex.getMessage)
            logger.warn("Failed to parse keyring manifest for user")
            Success(List.empty[String])
      case None => Success(List.empty[String])
    }.flatMap { keys =>
      if keys.isEmpty then Success(UserSecrets.empty)
      else
        val entries = keys.flatMap { key =>
          findSecret(account, key) match
            case Success(Some(json)) =>
              import SecretEntry.given
              decode[SecretEntry](json) match
                case Right(e) => Some(e)
                case Left(ex) =>
                  logger.debug("Failed to decode keyring entry [key={}, error={}]", key, ex.getMessage)
                  logger.warn("Failed to decode keyring entry")
                  None
            case Success(None) =>
              logger.debug("Keyring entry found in manifest but missing from keyring [key={}]", key)
              logger.warn("Keyring entry found in manifest but missing from keyring")
              None
            case Failure(ex) =>
              logger.debug("Failed to read keyring entry [key={}, error={}]", key, ex.getMessage)
              logger.warn("Failed to read keyring entry")
              None
        }
        Success(UserSecrets.create(entries.map(e => e.key -> e).toMap))
    }.recover { case _ =>
      logger.debug("Failed to read keyring secrets, returning empty")
      UserSecrets.empty
    }

  /** Saves a secret to the keyring, failing if the secret already exists.
   *  If the entry is successfully stored, the manifest for the account is updated to include the new key. */
  override def saveSecret(account: String, key: String, value: String, description: Option[String]): Try[Unit] =
    findSecret(account, ManifestKey).flatMap(_ => loadSecrets(account)).flatMap { userSecrets =>
      userSecrets.secrets.get(key) match
        case Some(_) =>
          Failure(new IllegalArgumentException(
            s"Secret '$key' already exists. Secrets cannot be overwritten."
          ))
        case None =>
          import SecretEntry.given
          val now = System.currentTimeMillis()
          val entry = SecretEntry(key, value, description, now, now)
          storeSecret(account, key, entry.asJson.noSpaces).flatMap { _ =>
            writeManifest(account, (userSecrets.secrets.keys.toList :+ key).sorted).map(_ => ())
          }
    }

  /** If the account has the secret, deletes it from the keyring and rewrites the manifest without its key.
   *  Returns whether the keyring entry was removed. */
  override def deleteSecret(account: String, key: String): Try[Boolean] =
    loadSecrets(account).flatMap { userSecrets =>
      if userSecrets.secrets.contains(key) then
        val hashed = hashAccount(account)
        val os = osName
        val deleteResult = os match
          case s if s.contains("mac") =>
            cliRunner.run(Seq("security", "delete-generic-password", "-a", hashed, "-s", serviceName, "-l", serviceLabel(account, key)),
              cliRunner.workingDirectory)
          case s if s.contains("linux") =>
            cliRunner.run(Seq("secret-tool", "clear", "service", serviceName, "account", hashed, "key", key),
              cliRunner.workingDirectory)
          case _ =>
            cliRunner.run(Seq("cmdkey", s"/delete:$serviceName/$hashed"),
              cliRunner.workingDirectory)

        for
          deleted <- deleteResult.flatMap { result =>
            if result.isSuccess then Success(true)
            else if result.exitCode == 127 then
              val msg = s"Keyring CLI tool not found (exit code 127) on $os"
              logger.debug(msg)
              Failure(new IOException(msg))
            else Success(false)
          }.recoverWith {
            case ex: IOException =>
              logger.debug("Keyring CLI tool unavailable: {}", ex.getMessage)
              Failure(ex)
          }
          _ <- writeManifest(account, userSecrets.secrets.keys.filterNot(_ == key).toList)
        yield deleted
      else Success(false)
    }

  /** Returns information about all stored secrets for a user, sorted by key. */
  override def listSecrets(account: String): Try[List[SecretMeta]] =
    loadSecrets(account).map { userSecrets =>
      userSecrets.secrets.values.map { entry =>
        SecretMeta(entry.key, entry.description, entry.createdAt, entry.updatedAt)
      }.toList.sortBy(_.key)
    }

object KeyringStore:

  /** Result of running a CLI command. */
  final case class Result(exitCode: Int, stdout: String, stderr: String):
    def isSuccess: Boolean = exitCode == 0

  /** Abstraction for running CLI commands, allowing for production and test implementations. */
  trait CliRunner:
    /** Runs `args` as a process, passing `input` on its stdin.
     *
     *  @param args  the command and its arguments; the first element is the executable
     *  @param input optional text written to the process's stdin; `None` leaves no input
     *  @return       `Success` when the process ran to completion (regardless of its exit
     *                code), `Failure` when it could not be started or did not finish in time.
     */
    def run(args: Seq[String], input: Option[String]): Try[Result]

    def workingDirectory: Option[String] = None

  /** Production `CliRunner` that executes commands as operating-system processes
   *  using `scala.sys.process`.
   *
   *  The optional `input` string is written to the process's stdin, and stdout and
   *  stderr are collected into the returned `Result`.
   *
   *  If the process does not exit within the CLI timeout, it is destroyed and the
   *  run fails with an `IOException`. */
  final class ProcessCliRunner extends CliRunner with LazyLogging:
    override def run(args: Seq[String], input: Option[String]): Try[Result] = Try(runProcess(input, args))

    override def workingDirectory: Option[String] = None

    private def runProcess(input: Option[String], args: Seq[String]) =
      val out = new StringBuilder
      val err = new StringBuilder
      val io = new ProcessIO(
        stdin => writeInput(input, stdin),
        stdout => readOutputInto(out, stdout),
        stderr => readErrorInto(err, stderr)
      )
      val process = Process(args).run(io)
      val future  = CompletableFuture.supplyAsync[Int](() => exitCodeOf(process))

      try
        val exitCode = future.get(CliSupport.CliTimeout.toMillis, TimeUnit.MILLISECONDS)
        Result(exitCode, out.toString, err.toString)
      catch
        case _: TimeoutException =>
          logger.warn("Keyring CLI '{}' did not finish within {} — destroying the process", args.headOption.getOrElse(emptyString), CliSupport.CliTimeout)
          process.destroy()
          throw new IOException("keyring CLI timed out")

end KeyringStore
