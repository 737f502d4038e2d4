/*
 * Sends a batch of texts to an OpenAI-compatible embeddings endpoint and returns one vector per
 * response item, ordered by each item's index. The endpoint URL is built once from baseUrl.
 * embedBatch does a blocking POST inside a Future and adds a bearer token only when apiKey is
 * defined.
 */
package unnamed

import io.circe.parser.parse
import java.net.{HttpURLConnection, URI}
import scala.concurrent.{ExecutionContext, Future, blocking}

final class OpenAiEmbeddingClient(
    baseUrl: String,
    model: String,
    apiKey: Option[String],
    config: EmbeddingConfig,
    dimension: Option[Int]
) extends RemoteEmbeddingClient(model, config, dimension) {

  private val trimmedBaseUrl = baseUrl.replaceAll("/+$", "")

  private val endpoint = if (trimmedBaseUrl.endsWith("/v1") || trimmedBaseUrl.contains("/v1/")) {
    s"$trimmedBaseUrl/embeddings"
  } else {
    s"$trimmedBaseUrl/v1/embeddings"
  }

  override def embedBatch(
      texts: List[String]
  )(using ec: ExecutionContext): Future[List[Vector[Float]]] =
    Future {
      blocking {
        val jsonBody = io.circe.Json.obj(
          "model" -> io.circe.Json.fromString(model),
          "input" -> io.circe.Json.arr(texts.map(io.circe.Json.fromString)*),
          "encoding_format" -> io.circe.Json.fromString("float")
        )

        val url = URI.create(endpoint).toURL
        val connection = url.openConnection().asInstanceOf[HttpURLConnection]
        connection.setRequestMethod("POST")
        connection.setRequestProperty("Content-Type", "application/json")
        apiKey.foreach(key => connection.setRequestProperty("Authorization", s"Bearer $key"))
        connection.setDoOutput(true)
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(60000)

        try {
          val outputStream = connection.getOutputStream
          outputStream.write(jsonBody.noSpaces.getBytes("UTF-8"))

          val responseCode = connection.getResponseCode
          // A non-200 status throws with the error body, or "" when there is none, failing the
          // Future.
          if (responseCode != HttpURLConnection.HTTP_OK) {
            val errorStream = connection.getErrorStream
            val errorBody = Option(errorStream).map(scala.io.Source.fromInputStream(_).mkString).getOrElse("")
            throw new RuntimeException(s"Embedding request failed with code $responseCode: $errorBody")
          }

          val inputStream = connection.getInputStream
          val responseBody = scala.io.Source.fromInputStream(inputStream).mkString

          parse(responseBody)
            .toOption
            .flatMap { json =>
              // Items are sorted by "index", with a missing index counted as 0. A missing
              // embedding yields an empty vector instead of failing. A missing "data" field throws
              // below.
              json.hcursor.downField("data").as[List[io.circe.Json]].toOption.map { items =>
                items
                  .sortBy(_.hcursor.downField("index").as[Int].getOrElse(0))
                  .map(_.hcursor.downField("embedding").as[List[Float]].getOrElse(List.empty).toVector)
              }
            }
            .getOrElse {
              throw new RuntimeException(s"Failed to parse embeddings response: ${responseBody.take(200)}")
            }
        } finally {
          // The finally block disconnects on success and on every thrown exception.
          connection.disconnect()
        }
      }
    }
}
