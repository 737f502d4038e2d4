/*
 * Sends a single HTTP request through the JDK's asynchronous client and exposes the outcome as a
 * Scala `Future` of JSON. A `Promise` bridges the two. It is completed by the response callback,
 * by the exceptional callback, or by the catch block when building the request throws. A 2xx body
 * is parsed as JSON and falls back to a JSON string. Any other status becomes a failed future.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.{Json, parser}
import java.net.URI
import java.net.http.{HttpClient => JavaHttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import scala.concurrent.{Future, Promise}

class DynamicHttpClient(client: JavaHttpClient) extends HttpClient with LazyLogging:
  
  final override def sendRequest(
      method: HttpMethod,
      url: String,
      headers: Map[String, String],
      body: Option[String]
  ): Future[Json] =
    val promise = Promise[Json]()
    
    // Errors while building the request, such as a malformed URL or an invalid header, land in the
    // promise instead of escaping the method.
    try
      // Set body publisher
      val bodyPublisher = body match
        // Without a body, every method is sent with an empty publisher.
        case Some(b) => HttpRequest.BodyPublishers.ofString(b)
        case None => 
          method match
            case HttpMethod.GET => HttpRequest.BodyPublishers.noBody()
            case HttpMethod.DELETE => HttpRequest.BodyPublishers.noBody()
            case _ => HttpRequest.BodyPublishers.noBody()
      
      val requestBuilder = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .timeout(Duration.ofSeconds(30)) // 30 second timeout
      
      // Add headers
      headers.foreach { case (k, v) => requestBuilder.header(k, v) }
      
      // Add content type if body present and no content type set
      if body.isDefined && !headers.contains("Content-Type") then
        // Applied only when the caller sent a body and no header with exactly this key.
        requestBuilder.header("Content-Type", "application/json")
      
      // Set method
      requestBuilder.method(method.toString, bodyPublisher)
      
      val request = requestBuilder.build()
      
      // Send async
      client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
        .thenAccept { response =>
          val statusCode = response.statusCode()
          val bodyText = response.body()
          
          // A blank 2xx body becomes an empty object. A non-JSON body such as `OK` becomes the
          // JSON string "OK".
          if statusCode >= 200 && statusCode < 300 then
            // Success - parse JSON
            val json = if bodyText.isBlank then Json.obj() else
              parser.decode[Json](bodyText).getOrElse(
                // If not valid JSON, return as string
                Json.fromString(bodyText)
              )
            promise.success(json)
          else
            // HTTP error
            promise.failure(RuntimeException(s"HTTP $statusCode: $bodyText"))
        }
        .exceptionally { ex =>
          promise.failure(ex)
          // The stage's value is unused, so null only satisfies the `Void` return type.
          null
        }
    catch
      case ex: Exception =>
        promise.failure(ex)
    
    promise.future
  
  override def toString: String = "DynamicHttpClient"
