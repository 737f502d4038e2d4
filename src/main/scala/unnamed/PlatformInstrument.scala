package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.*
import io.circe.Json
import io.circe.syntax.*

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.Try

/**
 * An operation of a platform service as an instrument. Each call consumes a credit of the
 * service, then sends the operation's method and path to the platform with the call's
 * parameters (a GET as query parameters, other methods as the JSON body) and returns the answer.
 *
 * @param service the service label, under which the credit is consumed
 * @param op the operation as GET /api/agent/instruments describes it
 * @param client the platform client the calls go through
 */
class PlatformInstrument(service: String, op: PlatformServiceInstrument, client: PlatformClient)
    extends Instrument with LazyLogging:
  import InstrumentHelpers.*

  override val name: String = op.name

  override val origin: InstrumentOrigin = InstrumentOrigin.PlatformService(service)

  override val riskLevel: RiskLevel = RiskLevel.NetworkWrite

  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.Network,
    description = op.description,
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = makeSchemaWithRequired(
      op.parameters.filter(_.required).map(_.name),
      op.parameters.map(p => p.name -> p.defaultValue.fold(prop("string", p.description))(d =>
        propWithDefault("string", p.description, Json.fromString(d))))*
    ),
    outputSchema = Json.obj("type" -> Json.fromString("object")),
    sideEffects = List("network"),
    keywords = KeywordExtractor.buildKeywords(List(service), None, op.name, op.description),
    localizations = PlatformLocalizations.buildLocalizations(op)
  )

  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  /** The answer's JSON as stdout; the usage the credit left is the result's service usage. */
  override def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] =
    val start = System.currentTimeMillis()
    Future(client.consumeCredit(service).get).flatMap { usage =>
      call(json, retry = true).map { answer =>
        InstrumentResult.stdio(extractStdioFromJson(answer), durationMs = System.currentTimeMillis() - start)
          .copy(serviceUsage = Some(usage.asJson))
      }
    }.recover { case e =>
      logger.warn("Platform instrument {} failed: {}", name, e.getMessage)
      errorTimed("PLATFORM_SERVICE_FAILED", e.getMessage, System.currentTimeMillis() - start)
    }

  /**
   * The operation's request. A rate limit with a Retry-After is tried once more after that delay,
   * on the retry scheduler; the credit is already paid.
   */
  private def call(params: Json, retry: Boolean)(using ExecutionContext): Future[Json] =
    Future(request(params).get).recoverWith {
      case PlatformClient.PlatformRateLimited(Some(seconds), _, PlatformClient.PlatformRateLimited.Reason.RateLimited) if retry =>
        val promise = Promise[Json]()
        PlatformLocalizations.retryScheduler.schedule(
          (() => promise.completeWith(call(params, retry = false))): Runnable, seconds, TimeUnit.SECONDS)
        promise.future
    }

  private def request(params: Json): Try[Json] =
    val url = client.baseUrl + op.path
    if op.method.equalsIgnoreCase("GET") then
      val query = params.asObject.toList.flatMap(_.toList).map { (k, v) =>
        s"${URLEncoder.encode(k, StandardCharsets.UTF_8)}=${URLEncoder.encode(v.asString.getOrElse(v.noSpaces), StandardCharsets.UTF_8)}"
      }
      client.get(if query.isEmpty then url else query.mkString(s"$url?", "&", ""))
    else client.send(url, params, op.method.toUpperCase)
