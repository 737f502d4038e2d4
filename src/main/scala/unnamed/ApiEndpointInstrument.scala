/*
 * Turns one configured HTTP API endpoint into an instrument whose metadata, risk level and origin
 * come straight from the config. On each call, `invoke` fills the URL template's `{key}` path
 * slots and the body template's `{{key}}` slots from the JSON parameter object, and resolves
 * `{{secret:...}}` header values. It then hands the request to the injected `HttpClient`. An
 * optional dot path picks part of the response, which becomes stdout. Any failed request becomes a
 * timed error result instead of a failed future.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.*
import io.circe.Json
import java.util.Locale
import scala.concurrent.{ExecutionContext, Future}

class ApiEndpointInstrument(
    config: ApiEndpointConfig,
    httpClient: HttpClient,
    secretsProvider: Option[OptionalTextProvider] = None  // Optional secrets provider
) extends Instrument with LazyLogging:
  
  override val name: String = config.name
  
  /**
   * The origin keeps the raw URL template, placeholders included, not a resolved URL.
   */
  override val origin: InstrumentOrigin = 
    InstrumentOrigin.Dynamic(DynamicSource.ApiEndpoint(config.urlTemplate))
  
  override val riskLevel: RiskLevel = config.riskLevel
  
  /**
   * The hard timeout is twice the configured timeout: 5000 ms estimated gives a 10000 ms timeout.
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.Network,
    description = config.description,
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "description" -> Json.fromString("Parameters for API call")
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "description" -> Json.fromString("API response")
    ),
    sideEffects = List("network"),
    defaultTimeoutMs = config.timeoutMs,
    maxTimeoutMs = config.timeoutMs * 2,
    keywords = KeywordExtractor.buildKeywords(
      List(config.method.toString.toLowerCase(Locale.ROOT)),
      Some(config.urlTemplate),
      config.name,
      config.description
    )
  )

  // Runs once per instance, at construction, after `metadata` has built its keywords.
  logger.debug(
    s"Derived ${metadata.keywords.size} keywords for dynamic instrument '$name': ${metadata.keywords.mkString(", ")}"
  )
  
  override def healthCheck()(using ExecutionContext): Future[InstrumentHealth] =
    // Always reports healthy
    Future.successful(InstrumentHealth.Healthy)
  
  override def invoke(params: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult] =
    // Taken before substitution, so the reported duration covers request building as well as the
    // network round trip.
    val startTime = System.currentTimeMillis()
    
    // Substitute path parameters in URL
    var url = config.urlTemplate
    params.asObject.foreach { obj =>
      obj.toMap.foreach { case (key, value) =>
        // String values are used bare and other JSON values as compact JSON text, then
        // URL-encoded: `{"id": 42, "q": "a b"}` turns `/items/{id}?s={q}` into `/items/42?s=a+b`.
        url = url.replace(s"{$key}", java.net.URLEncoder.encode(value.asString.getOrElse(value.noSpaces), "UTF-8"))
      }
    }
    
    // Substitute secrets in headers
    val headersWithSecrets = config.headers.map { case (k, v) =>
      // Only a header value of the exact form {{secret:...}} is replaced: by the caller's secret of
      // that key, else by the provider text; every other header passes through unchanged.
      if (v.startsWith("{{secret:") && v.endsWith("}}")) {
        // Strips the 9-character `{{secret:` prefix and the `}}` suffix: `{{secret:API_KEY}}`
        // gives `API_KEY`.
        val secretKey = v.drop(9).dropRight(2)
        // A stored secret is found only when the context has both a data dir and a public key,
        // loading succeeds and the key exists; any missing step yields None.
        val stored = for {
          dataDir <- context.dataDir
          publicKey <- context.publicKey
          secrets <- SecretResolver.storeFor(dataDir).loadSecrets(publicKey).toOption
          entry <- secrets.secrets.get(secretKey)
        } yield entry.value
        val secretValue = stored.orElse(secretsProvider.flatMap(_.text)).getOrElse(v)  // Fallback to raw value if no provider
        k -> secretValue
      } else {
        k -> v
      }
    }
    
    // Substitute params in body if present
    val body = config.bodyTemplate.map { template =>
      var result = template
      params.asObject.foreach { obj =>
        obj.toMap.foreach { case (key, value) =>
          // Body slots use double braces and are not URL-encoded, so a string value is inserted
          // verbatim and a number or object as its JSON text.
          result = result.replace(s"{{$key}}", value.asString.getOrElse(value.noSpaces))
        }
      }
      result
    }
    
    httpClient.sendRequest(config.method, url, headersWithSecrets, body).map { responseJson =>
      val duration = System.currentTimeMillis() - startTime
      
      // Apply response mapping if specified
      val result = config.responseMapping match {
        case Some(path) =>
          // Simple dot-notation path extraction
          path.split("\\.").foldLeft(responseJson) { (json, key) =>
            json.hcursor.downField(key).focus.getOrElse(Json.Null)
          }
        case None =>
          responseJson
      }
      
      val stdio = InstrumentHelpers.extractStdioFromJson(result)
      InstrumentResult.stdio(
        stdout = stdio,
        durationMs = duration
      )
    }.recover { case ex =>
      logger.warn(s"API instrument ${config.name} failed: ${ex.getMessage}")
      InstrumentHelpers.errorTimed("API_FAILED", ex.getMessage, System.currentTimeMillis() - startTime)
    }
