package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.net.{HttpURLConnection, URI}
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/** Client for remote model servers. These servers manage their own models, so pulling is
  * handled server-side.
  *
  * @param baseUrl
  *   the server's base URL including API path (e.g. `http://localhost:1234/v1`)
  * @param providerName
  *   human-readable name used in log messages and status responses
  */
class RemoteModelProvider(baseUrl: String, providerName: String, apiKey: Option[String] = None)(using ec: ExecutionContext)
    extends LazyLogging
    with ModelClient:

  // Download entries keyed by model name, reported by showModel
  private val downloadProgress = new ConcurrentHashMap[String, ModelDownloadProgress]()

  override def ping(): Future[Boolean] =
    val url      = OpenAiProvider.modelsUrl(baseUrl)
    // A key that is blank or only whitespace sends no Authorization header.
    val bearer   = apiKey.map(_.trim).filter(_.nonEmpty)
    // The probe blocks on network I/O, so it runs on the given ExecutionContext rather than the
    // caller's thread.
    Future(probeUrl(url, bearer))

  /** Remote model management is server-side only. Reports current status by probing the server. */
  override def pullModel(name: String, onProgress: PullProgress => Unit): Future[Boolean] =
    logger.debug("Remote backend '{}' — model '{}' management is server-side", providerName, name)
    val message = s"Model '$name' is managed by the remote $providerName server"
    // Called once, before the probe starts, with only a status message and no digest or byte
    // counts.
    onProgress(PullProgress.create(status = message))
    // The result reports server reachability only; no model is fetched.
    ping()

  override def showModel(name: String, embeddingModel: String): Future[ProviderStatus] =
    ping().map { available =>
      ProviderStatus(
        available = available,
        providerName = providerName,
        None,
        textModel = ModelStatus(name, available, None),
        embeddingModel = ModelStatus(embeddingModel, available, None),
        totalModels = 0,
        allModels = List.empty,
        downloadProgress = downloadProgress.asScala.toMap
      )
    }

  /** Removes the stored entry for the model when it is flagged as an error. */
  override def deleteModel(name: String): Unit =
    Option(downloadProgress.get(name)) match
      // Entries whose error flag is absent or false are kept.
      case Some(j) if j.error.contains(true) =>
        downloadProgress.remove(name)
      case _ => ()

  /** Stores an entry for `source` with the given `target`, flagged as pending. */
  override def copyModel(source: String, target: String): Unit =
    // Replaces any existing entry for the same source.
    downloadProgress.put(source, ModelDownloadProgress.create(
      modelName = source,
      status = s"Pending copy to $target"
    ))

  /** Try a quick HTTP GET to verify the server is reachable.
    *
    * Any response code from 200 up to 499 (including 4xx) counts as "reachable" — we're only
    * checking that the server is up and accepting connections, not that the specific endpoint exists.
    *
    * When a `bearerToken` is supplied, it is sent in an `Authorization: Bearer <token>` header.
    */
  private def probeUrl(url: String, bearerToken: Option[String]): Boolean =
    try
      val connection = URI.create(url).toURL.openConnection().asInstanceOf[HttpURLConnection]
      connection.setRequestMethod("GET")
      // Each timeout is 5000 ms, so a probe of an unresponsive server waits about 10 seconds at
      // most.
      connection.setConnectTimeout(5000)
      connection.setReadTimeout(5000)
      bearerToken.foreach(token => connection.setRequestProperty("Authorization", s"Bearer $token"))

      logger.debug("Probing {} (provider '{}', bearer auth: {})", url, providerName, bearerToken.isDefined)

      try
        val responseCode = connection.getResponseCode
        // Redirects and 4xx count as reachable; 5xx and codes below 200 do not.
        responseCode >= 200 && responseCode < 500
      finally
        // Runs even when getResponseCode throws, so the connection is always released.
        connection.disconnect()
    catch
      // Bad URLs, refused connections and timeouts yield false instead of a failed Future.
      case e: Exception =>
        logger.debug("Probe of {} ({}) failed: {}", url, providerName, e.getMessage)
        false
