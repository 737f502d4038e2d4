/*
 * An instrument that stores a secret under a key or lists stored keys with their descriptions,
 * choosing between the two by the JSON "action" field. invoke reads the action, decodes its
 * parameters, and needs both publicKey and dataDir from the InvocationContext before it calls
 * SecretResolver.saveSecret or SecretResolver.readSecrets. Every outcome, failures included, comes
 * back as an already-completed Future holding an InstrumentResult. Errors are marked by Error
 * status and a code: INVALID_PARAMS, STORE_FAILED, LIST_FAILED, NO_USER_CONTEXT or INVALID_ACTION.
 * The listing shows only keys and descriptions.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument._
import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

class SecretsInstrument extends Instrument with LazyLogging {
  override val name: String = "secrets"
  override val origin: InstrumentOrigin = InstrumentOrigin.Internal
  override val riskLevel: RiskLevel = RiskLevel.Critical
  /**
   * The schema's "required" array is empty, so no field is mandatory at schema level. Which fields
   * "set" needs is decided when invoke decodes into SetSecretParams.
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.System,
    description = "Store a secret or list stored secret keys. Use action 'set' to store (write-once) or 'list' to view keys and descriptions (values are never exposed).",
    accessMode = AccessMode.Exclusive,
    platform = Platform.All,
    inputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "action" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("Operation: 'set' (default) to store a secret, or 'list' to list stored secret keys/docs."),
          "default" -> Json.fromString("set")
        ),
        "key" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("Unique identifier for the secret (e.g., OPENAI_API_KEY, GITHUB_TOKEN). Use SCREAMING_SNAKE_CASE.")
        ),
        "value" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("The secret value to store securely")
        ),
        "description" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("Optional description of what this secret is for")
        ),
        "filter" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("Optional key prefix filter for listing secrets.")
        )
      ),
      "required" -> Json.arr()
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "success" -> Json.obj("type" -> Json.fromString("boolean")),
        "key" -> Json.obj("type" -> Json.fromString("string")),
        "message" -> Json.obj("type" -> Json.fromString("string"))
      )
    ),
    sideEffects = List("secrets"),
    defaultTimeoutMs = 5000,
    maxTimeoutMs = 10000,
    keywords = List("secret", "secrets", "api key", "credential", "token", "password", "store", "list")
  )

  /**
   * The resolver calls return a Try and run before the Future is built, so storage work happens on
   * the calling thread. Each branch wraps its result with Future.successful.
   */
  override def invoke(json: Json, context: InvocationContext)(
      implicit ec: ExecutionContext
  ): Future[InstrumentResult] = {
    // Taken once, so every result's durationMs covers decoding plus the store or read call.
    val start = System.currentTimeMillis()
    // A missing action, or one that is not a string (for example 5), falls back to "set". So
    // {"key":"A","value":"b"} is a store request.
    val action = json.hcursor.get[String]("action").getOrElse("set")

    action match {
      case "set" =>
        // On a decode failure the same message goes into both stderr and the INVALID_PARAMS error.
        json.as[SetSecretParams] match {
          case Left(failure) =>
            Future.successful(
              InstrumentResult.stdio(
                stdout = "",
                status = InstrumentResultStatus.Error,
                stderr = s"Invalid parameters: ${failure.getMessage}",
                error = Some(
                  InstrumentError(
                    "INVALID_PARAMS",
                    s"Invalid parameters: ${failure.getMessage}",
                    None
                  )
                ),
                durationMs = System.currentTimeMillis() - start
              )
            )
          case Right(SetSecretParams(inputKey, secretValue, description)) =>
            (context.publicKey, context.dataDir) match {
              // Both values must be present. If either is None, control falls to the
              // NO_USER_CONTEXT case.
              case (Some(publicKey), Some(dataDir)) =>
                SecretResolver.saveSecret(dataDir, publicKey, inputKey, secretValue, description) match {
            case Success(_) =>
              logger.info(s"Secret '$inputKey' stored for user")
              // The success text tells the caller to write the {{secret:KEY}} placeholder in later
              // action parameters.
              Future.successful(
                InstrumentResult.stdio(
                  stdout =
                    s"Secret '$inputKey' stored successfully. Use {{secret:$inputKey}} in action parameters to reference it.",
                  durationMs = System.currentTimeMillis() - start
                )
              )
            case Failure(e) =>
              // secrets are write-once, so an existing key is not a warning
              if (e.getMessage.contains("already exists")) {
                logger.info(s"Secret '$inputKey' already exists: ${e.getMessage}")
              } else {
                // The key name and failure detail go only to debug. The warn line carries neither.
                logger.debug(s"Failed to store secret '$inputKey': ${e.getMessage}")
                logger.warn("Failed to store secret")
              }
              Future.successful(
                InstrumentResult.stdio(
                  stdout = "",
                  status = InstrumentResultStatus.Error,
                  stderr = e.getMessage,
                  error = Some(
                    InstrumentError("STORE_FAILED", e.getMessage, None)
                  ),
                  durationMs = System.currentTimeMillis() - start
                )
              )
          }
              case _ =>
                val message = "User context (publicKey/dataDir) not available"
                Future.successful(
                  InstrumentResult.stdio(
                    stdout = "",
                    status = InstrumentResultStatus.Error,
                    stderr = message,
                    error = Some(InstrumentError("NO_USER_CONTEXT", message, None)),
                    durationMs = System.currentTimeMillis() - start
                  )
                )
            }
        }

      case "list" =>
        // Both the filter and each key are lowercased, so matching is a case-insensitive prefix
        // test: "git" matches GITHUB_TOKEN. A non-string filter is dropped and everything is
        // listed, and so is an empty string.
        val filter = json.hcursor.get[String]("filter").toOption.map(_.toLowerCase)
        (context.publicKey, context.dataDir) match {
          case (Some(publicKey), Some(dataDir)) =>
            SecretResolver.readSecrets(dataDir, publicKey) match {
            case Success(secrets) =>
              val filtered = filter match {
                case Some(prefix) =>
                  secrets.filter(_.key.toLowerCase.startsWith(prefix))
                case None =>
                  secrets
              }
              // A secret with no description shows "(no description)" in the listing.
              val mapped = filtered.map(s => (s.key, s.description.getOrElse("(no description)")))
              val stdout = {
                // The header counts the filtered entries, not all secrets. Two matches give "2
                // secret(s) stored:" followed by one "- KEY: description" line each.
                val builder = new StringBuilder(s"${mapped.size} secret(s) stored:\n")
                mapped.foreach { case (k, d) => builder.append(s"- $k: $d\n") }
                // trim drops the final newline. With no matches the output is just "0 secret(s)
                // stored:".
                builder.toString().trim
              }
              Future.successful(
                InstrumentResult.stdio(
                  stdout = stdout,
                  durationMs = System.currentTimeMillis() - start
                )
              )
            // Unlike the store path, this warning includes the exception message.
            case Failure(e) =>
              logger.warn(s"Failed to list secrets: ${e.getMessage}")
              val msg = s"Failed to list secrets: ${e.getMessage}"
              Future.successful(
                InstrumentResult.stdio(
                  stdout = "",
                  status = InstrumentResultStatus.Error,
                  stderr = msg,
                  error = Some(InstrumentError("LIST_FAILED", msg, None)),
                  durationMs = System.currentTimeMillis() - start
                )
              )
          }
          case _ =>
            val message = "User context (publicKey/dataDir) not available"
            Future.successful(
              InstrumentResult.stdio(
                stdout = "",
                status = InstrumentResultStatus.Error,
                stderr = message,
                error = Some(InstrumentError("NO_USER_CONTEXT", message, None)),
                durationMs = System.currentTimeMillis() - start
              )
            )
        }

      // Matching is case-sensitive, so "SET" or "List" ends up here.
      case other =>
        val message = s"Invalid action: '$other'. Must be 'set' or 'list'."
        Future.successful(
          InstrumentResult.stdio(
            stdout = "",
            status = InstrumentResultStatus.Error,
            stderr = message,
            error = Some(InstrumentError("INVALID_ACTION", message, None)),
            durationMs = System.currentTimeMillis() - start
          )
        )
    }
  }

  /**
   * Reports Healthy without touching the data directory or the resolver.
   */
  override def healthCheck()(implicit context: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)
}
