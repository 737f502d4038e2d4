/*
 * Builds a JDK HttpClient with a ten-second connect timeout and wraps it in a DynamicHttpClient.
 */
package unnamed

import java.net.http.HttpClient
import java.time.Duration

object ClientFactory:
  def create(): DynamicHttpClient =
    val client = HttpClient
      .newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build()
  
    DynamicHttpClient(client)
