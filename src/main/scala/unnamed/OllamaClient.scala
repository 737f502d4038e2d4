/*
 * Talks to an Ollama HTTP service through Pekko HTTP and parses its replies with circe.
 * ensureModel pings the service and lists local models, and if the requested model is absent it
 * starts a streamed pull and reads newline-delimited JSON progress. getModelDetails runs the ping,
 * version and list calls together, then inspects two models. Both paths share the downloadProgress
 * map: pulls and setProgress write to it, and getModelDetails copies it into its result.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.stream.scaladsl.Framing
import org.apache.pekko.util.ByteString

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success}

/**
 * Needs a given ActorSystem; its dispatcher runs every Future callback and its classic form backs
 * the HTTP extension.
 */
class OllamaClient(baseUrl: String)(using system: ActorSystem[?]) extends LazyLogging {

  private given ExecutionContext = system.executionContext
  private val http = Http(system.classicSystem)
  /**
   * Keyed by the model name exactly as passed in, not tag-normalised; it is concurrent because
   * stream callbacks write to it while getModelDetails reads it.
   */
  private[unnamed] val downloadProgress = new java.util.concurrent.ConcurrentHashMap[String, ModelDownloadProgress]()

  private def withTag(name: String): String =
    // For example "llama3" becomes "llama3:latest" and "llama3:8b" is unchanged, so an untagged
    // name matches its ":latest" listing.
    if name.contains(":") then name else s"$name:latest"

  /**
   * Resolves to the parsed JSON body, or None on a non-2xx status, an unparsable body or a
   * transport failure.
   */
  private def showModel(name: String): Future[Option[Json]] =
    val body = Json.obj("name" -> Json.fromString(name)).noSpaces
    val request = HttpRequest(
      method = HttpMethods.POST,
      uri = Uri(s"$baseUrl/api/show"),
      entity = HttpEntity(ContentTypes.`application/json`, body),
    )
    http.singleRequest(request).flatMap { response =>
      if response.status.isSuccess() then
        response.entity.toStrict(30.seconds).map { strict =>
          parse(strict.data.utf8String).toOption
        }
      else
        // The unread entity is drained so the pooled connection can be released.
        response.entity.discardBytes()
        Future.successful(None)
    }.recover { case e =>
      logger.warn("Failed to get model info for {}: {}", name, e.getMessage)
      None
    }

  // Records an error entry for the model in the download progress map
  def setProgress(modelName: String, message: String): Unit =
    downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, message, error = Some(true)))

  /**
   * Resolves true if the model is already listed or the pull reports "success", otherwise false;
   * the final recover means it never fails.
   */
  def ensureModel(modelName: String, onProgress: PullProgress => Unit): Future[Boolean] = {
    logger.debug("Checking if model '{}' is available...", modelName)
    pingService.flatMap { available =>
      if !available then
        val reason = s"Ollama service at $baseUrl is unavailable — model pull skipped"
        logger.warn("[{}] {}", modelName, reason)
        setProgress(modelName, reason)
        onProgress(PullProgress.create(s"Error: $reason"))
        Future.successful(false)
      else
        // Both sides are tag-normalised, so "llama3" counts as present when "llama3:latest" is
        // listed.
        listModels().map(models => models.exists(m => withTag(m.name) == withTag(modelName))).flatMap { present =>
          if present then
            logger.debug("Model '{}' is already available locally", modelName)
            Future.successful(true)
          else
            logger.info("Model '{}' not found locally, initiating pull", modelName)
            onProgress(PullProgress.create(s"Model $modelName not found locally, downloading..."))
            val promise = Promise[Boolean]()
            // These vars belong to this call only and are changed solely inside the stream's
            // per-line callback.
            var success = false
            var lastDigest = ""
            // Starting at -10 means the first percentage log fires once progress reaches 15.
            var lastPercent = -10
            val json = Json.obj("name" -> Json.fromString(modelName), "stream" -> Json.fromBoolean(true))
            val request = HttpRequest(
              method = HttpMethods.POST,
              uri = Uri(s"$baseUrl/api/pull"),
              entity = HttpEntity(ContentTypes.`application/json`, json.noSpaces),
            )
            logger.debug("Starting model pull: {}", modelName)
            downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, "Starting download..."))
            onProgress(PullProgress.create(s"Starting download of $modelName..."))
            http.singleRequest(request).onComplete {
              case Failure(e) =>
                logger.debug(s"[$modelName] Connection failed: ${e.getMessage}", e)
                downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, s"Connection failed: ${e.getMessage}", error = Some(true)))
                promise.trySuccess(false)
              case Success(response) if !response.status.isSuccess() =>
                response.entity.discardBytes()
                logger.debug("[{}] Pull request failed: {}", modelName, response.status)
                downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, s"Pull failed: HTTP ${response.status}", error = Some(true)))
                onProgress(PullProgress.create(s"Pull failed: HTTP ${response.status}"))
                promise.success(false)
              case Success(response) =>
                // Each newline-terminated JSON object becomes one frame of at most 65536 bytes;
                // allowTruncation lets a final line without a newline through.
                response.entity.dataBytes
                  .via(Framing.delimiter(ByteString("\n"), maximumFrameLength = 65536, allowTruncation = true))
                  .runForeach { bytes =>
                    val line = bytes.utf8String.trim
                    if line.nonEmpty then
                      parse(line) match
                        case Left(failure) =>
                          logger.debug("[{}] Failed to parse pull response: {}", modelName, failure.message)
                        case Right(parsed) =>
                          // An "error" field records a failed entry and completes the promise with
                          // false, but the rest of the stream is still consumed; later trySuccess
                          // calls are ignored.
                          val error = parsed.hcursor.get[String]("error").toOption
                          if error.isDefined then
                            val message = error.get.replace("\n", " ")
                            logger.debug("[{}] Pull error: {}", modelName, message)
                            downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, message, error = Some(true)))
                            onProgress(PullProgress.create(s"Error: $message"))
                            promise.trySuccess(false)
                          else
                            // Lines that do not decode as PullProgress are dropped without any log
                            // entry.
                            parsed.as[PullProgress].toOption.foreach { progress =>
                              onProgress(progress)
                              downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, progress.status, progress.percentComplete, progress.completed, progress.total))
                              val digest: String = progress.digest.getOrElse("")
                              // A non-empty digest that differs from the previous one marks the
                              // start of a new layer.
                              val newLayer = digest.nonEmpty && digest != lastDigest
                              progress.percentComplete match
                                // Logging is throttled. With lastPercent 40, a 50% line on the
                                // same layer is skipped because 50 < 65 and it is not 100, while a
                                // 65% line is logged and sets lastPercent to 65.
                                case Some(percent) if percent >= lastPercent + 25 || (percent == 100 && lastPercent != 100) || newLayer =>
                                  if newLayer then
                                    val layer = if digest.length > 12 then digest.substring(0, 12) else digest
                                    logger.info("[{}] Downloading layer {}...", modelName, layer)
                                    lastDigest = digest
                                    // A new layer resets the threshold, so its first percentage is
                                    // logged once it reaches 15 or hits 100.
                                    lastPercent = -10
                                  if percent >= lastPercent + 25 || percent == 100 then
                                    val text = (progress.percentComplete, progress.completedGiB, progress.totalGiB) match
                                      // For example, p = 42, c = 1.5 and t = 3.57 print as "42%
                                      // (1.50 / 3.57 GB)".
                                      case (Some(p), Some(c), Some(t)) => f"$p%d%% ($c%.2f / $t%.2f GB)"
                                      case (Some(p), _, _) => s"$p%"
                                      case _ => progress.status
                                    logger.info("[{}] {}", modelName, text)
                                    lastPercent = percent
                                case _ => // skip intermediate progress
                              // Success clears the model's progress entry rather than leaving a
                              // finished one behind.
                              if progress.status == "success" then
                                logger.info("[{}] Download complete", modelName)
                                downloadProgress.remove(modelName)
                                success = true
                                promise.trySuccess(true)
                              else if progress.status.contains("error") then
                                logger.debug("[{}] Pull error: {}", modelName, progress.status)
                                downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, progress.status, error = Some(true)))
                                promise.trySuccess(false)
                            }
                  }
                  .onComplete {
                    case Success(_) =>
                      // The stream finished without a "success" line. An error entry is kept so
                      // getModelDetails can report it; any other entry is removed.
                      if !success then
                        logger.debug("[{}] Pull stream ended without success status", modelName)
                        Option(downloadProgress.get(modelName)) match
                          case Some(entry) if entry.error.contains(true) =>
                            logger.debug("[{}] Keeping error entry in download progress", modelName)
                          case _ =>
                            downloadProgress.remove(modelName)
                        promise.trySuccess(false)
                    case Failure(e) =>
                      logger.debug("[{}] Pull failed: {}", modelName, e.getMessage)
                      downloadProgress.put(modelName, ModelDownloadProgress.create(modelName, s"Pull failed: ${e.getMessage}", error = Some(true)))
                      onProgress(PullProgress.create(s"Pull failed: ${e.getMessage}"))
                      promise.trySuccess(false)
                  }
            }
            // Returned at once and completed later by whichever pull outcome arrives first.
            promise.future
        }
    }.recover { case e =>
      logger.debug(s"Error ensuring model '$modelName': ${e.getMessage}", e)
      false
    }
  }

  /**
   * The three requests start before the for-comprehension so they run concurrently; the two show
   * calls then run one after the other.
   */
  def getModelDetails(modelName: String, embeddingModelName: String): Future[ModelDetails] = {
    val pingFuture = pingService
    val versionFuture = fetchVersion
    val modelsFuture = listModels()
    (for {
      available <- pingFuture
      version <- versionFuture
      models <- modelsFuture
    } yield {
      // When the ping fails, any version or model list that was fetched is discarded.
      if available then OllamaStatus(available = true, version = version, models = models)
      else OllamaStatus.unavailable
    }).flatMap { status =>
      val detailsFuture: Future[Option[Json]] = if status.available then showModel(modelName)
      else Future.successful(None)
      detailsFuture.flatMap { textModelInfo =>
        (if status.available then showModel(embeddingModelName)
        else Future.successful(None)).map { embeddingModelInfo =>
          // Presence comes from the tag-normalised model list, while info comes from the show call
          // and is None when the service is down.
          val modelPresent = status.models.exists(m => withTag(m.name) == withTag(modelName))
          val embeddingPresent = status.models.exists(m => withTag(m.name) == withTag(embeddingModelName))
          val modelStatus = ModelStatus(
            name = modelName,
            available = modelPresent,
            info = textModelInfo,
          ).withResolvedContextLength
          val embeddingStatus = ModelStatus(
            name = embeddingModelName,
            available = embeddingPresent,
            info = embeddingModelInfo,
          ).withResolvedContextLength
          ModelDetails(
            ollamaAvailable = status.available,
            ollamaVersion = status.version,
            textModel = modelStatus,
            embeddingModel = embeddingStatus,
            totalModels = status.models.size,
            allModels = status.models.map(_.name),
            downloadProgress = downloadProgress.asScala.toMap,
          )
        }
      }
    }
  }

  /**
   * Any 2xx from /api/tags counts as available; a non-2xx status or a connection failure yields
   * false.
   */
  def pingService: Future[Boolean] =
    http.singleRequest(HttpRequest(uri = Uri(s"$baseUrl/api/tags")))
      .flatMap { response =>
        response.entity.discardBytes()
        Future.successful(response.status.isSuccess())
      }.recover {
        case _ => false
      }

  /**
   * The status code is not checked; a body that is not JSON or lacks a string "version" field
   * gives None, as does any failure.
   */
  def fetchVersion: Future[Option[String]] =
    http.singleRequest(HttpRequest(uri = Uri(s"$baseUrl/api/version")))
      .flatMap { response =>
        response.entity.toStrict(5.seconds).map { strict =>
          val json = parse(strict.data.utf8String).toOption
          json.flatMap(_.hcursor.get[String]("version").toOption)
        }
      }.recover {
      case _ => None
    }

  /**
   * A failed request, unparsable JSON or a missing "models" field all yield an empty list, so
   * callers cannot tell these apart from a service with no models.
   */
  def listModels(): Future[List[OllamaModel]] =
    http.singleRequest(HttpRequest(uri = Uri(s"$baseUrl/api/tags")))
      .flatMap { response =>
        response.entity.toStrict(30.seconds).map { strict =>
          val json = parse(strict.data.utf8String).toOption
          json.flatMap(_.hcursor.get[List[OllamaModel]]("models").toOption).getOrElse(List.empty)
        }
      }.recover {
      case e =>
        logger.warn("Failed to list Ollama models: {}", e.getMessage)
        List.empty
    }

}
