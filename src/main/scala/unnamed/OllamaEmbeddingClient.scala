/*
 * Turns text into float vectors by POSTing to the server's /api/embed path. The two embed
 * overloads each build one input string and pass it to the inherited single-text embed. For models
 * whose name contains "gemma" in any letter case, that string gets a title or task prefix.
 * embedBatch sends the HTTP request on a blocking section inside a Future and accepts either a
 * batch-shaped or a single-vector response.
 */
package unnamed

import io.circe.parser.parse
import java.net.{HttpURLConnection, URI}
import scala.concurrent.{ExecutionContext, Future, blocking}
import EmbeddingModels.*

final class OllamaEmbeddingClient(
    baseUrl: String,
    model: String,
    config: EmbeddingConfig,
    dimension: Option[Int]
) extends RemoteEmbeddingClient(model, config, dimension) {

  private val endpoint = s"${baseUrl.stripSuffix("/")}/api/embed"
  private val isGemmaModel: Boolean = model.toLowerCase.contains("gemma")

  override def embed(
      text: String,
      title: Option[String]
  )(using ec: ExecutionContext): Future[Vector[Float]] = {
    if (isGemmaModel) {
      // A missing title becomes the literal "none", giving the prefix "title: none | text: ".
      val prefix = s"title: ${title.getOrElse("none")} | text: "
      val formattedText = s"$prefix${truncate(text, 2048, prefix.length)}"
      embed(formattedText)
    } else {
      // Non-gemma models get the text with no prefix, and the title is ignored.
      embed(truncate(text))
    }
  }

  override def embed(
      text: String,
      task: String
  )(using ec: ExecutionContext): Future[Vector[Float]] = {
    if (isGemmaModel) {
      // A task of "search result" gives the prefix "task: search result | query: ".
      val prefix = s"task: $task | query: "
      val formattedText = s"$prefix${truncate(text, 2048, prefix.length)}"
      embed(formattedText)
    } else {
      embed(truncate(text))
    }
  }

  override def embedBatch(
      texts: List[String]
  )(using context: ExecutionContext): Future[List[Vector[Float]]] =
    Future {
      // blocking lets a blocking-aware ExecutionContext add threads while this call waits on the
      // network.
      blocking {
        // keep_alive is sent in seconds, so 5 configured minutes becomes "300s".
        val jsonBody = io.circe.Json.obj(
          "model" -> io.circe.Json.fromString(model),
          "input" -> io.circe.Json.arr(texts.map(io.circe.Json.fromString)*),
          "keep_alive" -> io.circe.Json.fromString(s"${config.keepAliveMinutes * 60}s")
        )

        val url = URI.create(endpoint).toURL
        val connection = url.openConnection().asInstanceOf[HttpURLConnection]
        connection.setRequestMethod("POST")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setDoOutput(true)
        // A connect wait over 30 s or a read wait over 60 s throws, which fails the returned
        // Future.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(60000)

        try {
          val outputStream = connection.getOutputStream
          outputStream.write(jsonBody.noSpaces.getBytes("UTF-8"))

          val responseCode = connection.getResponseCode
          // Any status other than 200 fails the Future, carrying the server's error body, or ""
          // when there is no error stream.
          if (responseCode != HttpURLConnection.HTTP_OK) {
            val errorStream = connection.getErrorStream
            val errorBody = Option(errorStream).map(scala.io.Source.fromInputStream(_).mkString).getOrElse("")
            throw new RuntimeException(s"Embedding request failed with code $responseCode: $errorBody")
          }

          val inputStream = connection.getInputStream
          val responseBody = scala.io.Source.fromInputStream(inputStream).mkString

          // The batch shape is tried first, then a single vector wrapped as a one-element list.
          // Any other shape throws with the first 200 characters of the body.
          parse(responseBody)
            .toOption
            .flatMap { json =>
              // Batch responses: { "embeddings": [[...], [...]] }
              json.hcursor.downField("embeddings").as[List[List[Float]]].toOption
                .orElse {
                  // Single embedding responses: { "embedding": [...] }
                  json.hcursor.downField("embedding").as[List[Float]].toOption.map(List(_))
                }
            }
            .map(_.map(_.toVector))
            .getOrElse {
              throw new RuntimeException(s"Failed to parse embeddings response: ${responseBody.take(200)}")
            }
        } finally {
          // The finally block runs on success and on every exception thrown above.
          connection.disconnect()
        }
      }
    }
}
