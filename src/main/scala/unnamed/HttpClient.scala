package unnamed

import io.circe.Json

import scala.concurrent.Future

/** Sends the HTTP requests of dynamic API endpoint instruments; the response body comes back as JSON. */
trait HttpClient {
  /**
   * Headers and an optional body go per request; the result is a Json Future.
   */
  def sendRequest(
      method: HttpMethod,
      url: String,
      headers: Map[String, String],
      body: Option[String]
  ): Future[Json]

}
