/*
 * Converts cognition settings between JSON, the HeftyConfig model and flat dot-path property maps.
 * The CognitionConfig decoder accepts either provider lists or older flat single-provider fields
 * and builds provider lists from both forms. The per-provider decoders fill gaps from fixed
 * defaults or from ProviderLimits lookups keyed by the provider name. normalize trims strings,
 * clamps concurrency and repairs reasoning effort, and toProperties writes a config under
 * "hefty.cognition" keys, omitting several values that equal their defaults. environmentKeys
 * returns a fixed set of dot-path keys plus a few more chosen by which settings are empty.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Decoder
import io.circe.Encoder
import io.circe.HCursor
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEncoder

import java.time.Instant
import scala.collection.mutable
import scala.jdk.CollectionConverters.*

/** Circe codecs for [[CognitionConfig]] and its providers, plus conversion from [[HeftyConfig]] and to property maps.
  */
object CognitionSettingsCodec extends LazyLogging:

  // ── Defaults ──────────────────────────────────────────────────────────────

  private val DefaultProviderName                = "ollama"
  /**
   * These defaults fill fields missing from JSON; the two circuit-breaker values are also what
   * toProperties compares against when deciding whether to write those keys.
   */
  private val DefaultBackendName                 = "ollama"
  private val DefaultBaseUrl                     = "http://localhost:11434"
  private val DefaultTextModel                   = "gemma4:e4b"
  private val DefaultTextApiKey: Option[String]  = None
  private val DefaultKeepAliveMinutes            = 15
  private val DefaultThink: Option[Boolean]      = None
  private val DefaultReasoningEffort: String     = "medium"
  private val DefaultMaxReflectionLoops          = 100
  private val DefaultReasoningTimeoutMs          = 120000
  private val DefaultCircuitBreakerMaxFailures   = 5
  private val DefaultCircuitBreakerResetTimeout  = 30000L
  private val DefaultMaxConcurrentStreams        = 1
  private val DefaultStreamQueueTimeout          = 300000L
  private val DefaultEmbeddingModel              = "nomic-embed-text"
  private val DefaultEmbeddingApiKey: Option[String] = None
  private val DefaultEmbeddingDimension: Option[Int]      = None
  private val DefaultEmbeddingContextTokenLimit: Option[Int] = None
  private val DefaultConfiguredAt: Option[String]         = None
  /**
   * An empty default for the top-level embeddingModel stands for "absent", so the patch step in
   * the decoder does nothing unless the JSON gives a non-empty value.
   */
  private val DefaultEmbeddingModelEmpty               = ""

  // A missing field yields the default, an explicit null yields None,
  // and an undecodable value is logged and replaced by the default.
  private def optionalField[A](cursor: HCursor, name: String, provider: String, default: Option[A])(using Decoder[A]): Decoder.Result[Option[A]] =
    val field = cursor.downField(name)
    if !field.succeeded then Right(default)
    else if field.focus.exists(_.isNull) then Right(None)
    else
      // The result is always Right, so one bad field never fails the enclosing decode; for example
      // "temperature": "hot" fails as Double, logs the field, provider and default, and yields the
      // default.
      field.as[A] match
        case Right(v) => Right(Some(v))
        case Left(f) =>
          logger.warn(s"Invalid $name value for provider '$provider' (${f.message}) — falling back to provider default $default")
          Right(default)

  // ── Codec instances ───────────────────────────────────────────────────────

  given Encoder[CognitionConfig] =
    // The derived encoder writes fields under their case-class names, including llmProviders and
    // embeddingProviders, so decoding its output takes the list branches below rather than the
    // flat ones.
    ConfiguredEncoder.derived[CognitionConfig](using Configuration.default)

  // Accepts either provider lists or the flat single-provider fields.
  given Decoder[CognitionConfig] = Decoder.instance[CognitionConfig] { cursor =>
    // All four flags test key presence only, before any value is decoded, and they decide which
    // branch each provider list takes.
    val hasLlmList        = cursor.downField("llmProviders").succeeded
    // Only provider or baseUrl marks the flat form; a document with just textModel falls to the
    // single default provider, and that textModel is ignored.
    val hasFlatLlm        = cursor.downField("provider").succeeded || cursor.downField("baseUrl").succeeded
    val hasEmbeddingList  = cursor.downField("embeddingProviders").succeeded
    val isLegacyEmbedding = cursor.downField("embeddingBackend").succeeded || cursor.downField("embeddingBaseUrl").succeeded

    // Steps run in order and the first Left ends the whole decode; a getOrElse field fails only
    // when it is present with the wrong type.
    for
      llmProviders <- (
        if hasLlmList then cursor.get[List[LlmProviderConfig]]("llmProviders")
        else if hasFlatLlm then
          for
            provider    <- cursor.getOrElse[String]("provider")(DefaultProviderName)
            backend     <- cursor.getOrElse[String]("backend")(DefaultBackendName)
            baseUrl     <- cursor.getOrElse[String]("baseUrl")(DefaultBaseUrl)
            textModel   <- cursor.getOrElse[String]("textModel")(DefaultTextModel)
            textApiKey  <- cursor.getOrElse[Option[String]]("textApiKey")(DefaultTextApiKey)
            temperature <- cursor.getOrElse[Option[Double]]("temperature")(None)
            topP        <- cursor.getOrElse[Option[Double]]("topP")(None)
          yield List(LlmProviderConfig(
            provider = provider,
            backend = backend,
            baseUrl = baseUrl,
            textModel = textModel,
            textApiKey = textApiKey,
            temperature = temperature,
            topP = topP,
          ))
        else Right(List(LlmProviderConfig()))
      )
      // Fallbacks are decoded recursively with this same decoder, so each may itself be in list or
      // flat form.
      fallbacks <- cursor.getOrElse[List[CognitionConfig]]("fallbacks")(List.empty)
      allLlmProviders =
        // With an explicit list, fallbacks are ignored; otherwise each fallback adds its first LLM
        // provider, or a default one if its list is empty. A flat provider plus two fallbacks
        // gives three providers, the flat one first.
        if hasLlmList then llmProviders
        else llmProviders ++ fallbacks.map(_.llmProviders.headOption.getOrElse(LlmProviderConfig()))
      embeddingProviders <- (
        if hasEmbeddingList then cursor.get[List[EmbeddingProviderConfig]]("embeddingProviders")
        else if isLegacyEmbedding then
          for
            embeddingBackend <- cursor.getOrElse[String]("embeddingBackend")(DefaultBackendName)
            embeddingBaseUrl <- cursor.getOrElse[String]("embeddingBaseUrl")(DefaultBaseUrl)
            embeddingModel   <- cursor.getOrElse[String]("embeddingModel")(DefaultEmbeddingModel)
            embeddingApiKey  <- cursor.getOrElse[Option[String]]("embeddingApiKey")(DefaultEmbeddingApiKey)
            backend = ProviderCatalog.findById(embeddingBackend).map(_.backend).getOrElse(embeddingBackend)
          yield List(EmbeddingProviderConfig(
            provider = embeddingBackend,
            backend = backend,
            baseUrl = embeddingBaseUrl,
            embeddingModel = embeddingModel,
            embeddingApiKey = embeddingApiKey,
          ))
        else Right(List(EmbeddingProviderConfig()))
      )
      topLevelEmbeddingModel <- cursor.getOrElse[String]("embeddingModel")(DefaultEmbeddingModelEmpty)
      // A top-level embedding model fills in the first provider when that one has none.
      patchedEmbeddingProviders =
        // This applies only when the first provider's model is empty. For example,
        // embeddingProviders [{"embeddingModel": ""}, {...}] with top-level "embeddingModel": "m"
        // gives the first provider "m" and leaves the second unchanged.
        if topLevelEmbeddingModel.nonEmpty && embeddingProviders.headOption.exists(_.embeddingModel.isEmpty) then
          embeddingProviders.zipWithIndex.map { (p, index) =>
            if index == 0 then
              // The provider is rebuilt positionally, so the argument order must match the
              // EmbeddingProviderConfig constructor.
              EmbeddingProviderConfig(
                p.provider,
                p.backend,
                p.baseUrl,
                topLevelEmbeddingModel,
                p.embeddingApiKey,
                p.embeddingDimension,
                p.contextTokenLimit,
              )
            else p
          }
        else embeddingProviders
      maxReflectionLoops           <- cursor.getOrElse[Int]("maxReflectionLoops")(DefaultMaxReflectionLoops)
      reasoningTimeoutMs           <- cursor.getOrElse[Int]("reasoningTimeoutMs")(DefaultReasoningTimeoutMs)
      circuitBreakerMaxFailures    <- cursor.getOrElse[Int]("circuitBreakerMaxFailures")(DefaultCircuitBreakerMaxFailures)
      circuitBreakerResetTimeoutMs <- cursor.getOrElse[Long]("circuitBreakerResetTimeoutMs")(DefaultCircuitBreakerResetTimeout)
      maxConcurrentStreams         <- cursor.getOrElse[Int]("maxConcurrentStreams")(DefaultMaxConcurrentStreams)
      streamQueueTimeoutMs         <- cursor.getOrElse[Long]("streamQueueTimeoutMs")(DefaultStreamQueueTimeout)
      // Top-level temperature and topP are read apart from the per-provider ones; in the flat form
      // the same JSON keys feed both the single provider and the top-level config.
      temperature  <- cursor.getOrElse[Option[Double]]("temperature")(None)
      topP         <- cursor.getOrElse[Option[Double]]("topP")(None)
      configuredAt <- cursor.getOrElse[Option[String]]("configuredAt")(DefaultConfiguredAt)
    yield CognitionConfig(
      llmProviders = allLlmProviders,
      embeddingProviders = patchedEmbeddingProviders,
      maxReflectionLoops = maxReflectionLoops,
      reasoningTimeoutMs = reasoningTimeoutMs,
      circuitBreakerMaxFailures = circuitBreakerMaxFailures,
      circuitBreakerResetTimeoutMs = circuitBreakerResetTimeoutMs,
      maxConcurrentStreams = maxConcurrentStreams,
      streamQueueTimeoutMs = streamQueueTimeoutMs,
      temperature = temperature,
      topP = topP,
      configuredAt = configuredAt,
    )
  }

  private given Encoder[LlmProviderConfig] =
    ConfiguredEncoder.derived[LlmProviderConfig](using Configuration.default)

  /**
   * The provider is decoded first because the defaults for temperature, topP, streamMaxTokens,
   * contextTokenLimit and maxConcurrentRequests are looked up by that name; moving it later would
   * leave them nothing to look up.
   */
  private given Decoder[LlmProviderConfig] = Decoder.instance[LlmProviderConfig] { cursor =>
    for
      provider              <- cursor.getOrElse[String]("provider")(DefaultProviderName)
      backend               <- cursor.getOrElse[String]("backend")(DefaultBackendName)
      baseUrl               <- cursor.getOrElse[String]("baseUrl")(DefaultBaseUrl)
      textModel             <- cursor.getOrElse[String]("textModel")(DefaultTextModel)
      textApiKey            <- cursor.getOrElse[Option[String]]("textApiKey")(DefaultTextApiKey)
      // Going through optionalField, an explicit null clears the value instead of restoring the
      // provider default, and a malformed value falls back to that default rather than failing.
      temperature           <- optionalField(cursor, "temperature", provider, ProviderLimits.temperatureFor(provider))
      topP                  <- optionalField(cursor, "topP", provider, ProviderLimits.topPFor(provider))
      keepAliveMinutes      <- cursor.getOrElse[Int]("keepAliveMinutes")(DefaultKeepAliveMinutes)
      // Unlike the optionalField entries, a wrongly typed streamMaxTokens or contextTokenLimit
      // fails the whole decode.
      streamMaxTokens       <- cursor.getOrElse[Int]("streamMaxTokens")(ProviderLimits.streamMaxTokensFor(provider))
      contextTokenLimit     <- cursor.getOrElse[Int]("contextTokenLimit")(ProviderLimits.contextTokenLimitFor(provider))
      maxConcurrentRequests <- optionalField(
        cursor,
        "maxConcurrentRequests",
        provider,
        ProviderLimits.maxConcurrentRequestsFor(provider),
      )
      think                 <- cursor.getOrElse[Option[Boolean]]("think")(DefaultThink)
      reasoningEffort       <- cursor.getOrElse[String]("reasoningEffort")(DefaultReasoningEffort)
    yield LlmProviderConfig(
      provider = provider,
      backend = backend,
      baseUrl = baseUrl,
      textModel = textModel,
      textApiKey = textApiKey,
      temperature = temperature,
      topP = topP,
      keepAliveMinutes = keepAliveMinutes,
      streamMaxTokens = streamMaxTokens,
      contextTokenLimit = contextTokenLimit,
      maxConcurrentRequests = maxConcurrentRequests,
      think = think,
      reasoningEffort = reasoningEffort,
    )
  }

  private given Encoder[EmbeddingProviderConfig] =
    ConfiguredEncoder.derived[EmbeddingProviderConfig](using Configuration.default)

  /**
   * Every field has a default, so an empty object decodes; dimension and context limit stay None
   * unless given.
   */
  private given Decoder[EmbeddingProviderConfig] = Decoder.instance[EmbeddingProviderConfig] { cursor =>
    for
      provider           <- cursor.getOrElse[String]("provider")(DefaultProviderName)
      backend            <- cursor.getOrElse[String]("backend")(DefaultBackendName)
      baseUrl            <- cursor.getOrElse[String]("baseUrl")(DefaultBaseUrl)
      embeddingModel     <- cursor.getOrElse[String]("embeddingModel")(DefaultEmbeddingModel)
      embeddingApiKey    <- cursor.getOrElse[Option[String]]("embeddingApiKey")(DefaultEmbeddingApiKey)
      embeddingDimension <- cursor.getOrElse[Option[Int]]("embeddingDimension")(DefaultEmbeddingDimension)
      contextTokenLimit  <- cursor.getOrElse[Option[Int]]("contextTokenLimit")(DefaultEmbeddingContextTokenLimit)
    yield EmbeddingProviderConfig(
      provider = provider,
      backend = backend,
      baseUrl = baseUrl,
      embeddingModel = embeddingModel,
      embeddingApiKey = embeddingApiKey,
      embeddingDimension = embeddingDimension,
      contextTokenLimit = contextTokenLimit,
    )
  }

  // ── Conversion from HeftyConfig ───────────────────────────────────────────

  def fromSettings(config: HeftyConfig): CognitionConfig =
    // Embedding dimension and context limit are always wrapped in Some, so converted configs
    // always carry them. The global temperature and topP copy the primary LLM provider's values,
    // and the reasoning timeout comes from the conversation section.
    CognitionConfig(
      llmProviders = config.cognition.llmProviders.map(e =>
        LlmProviderConfig(
          provider = e.provider,
          backend = e.backend,
          baseUrl = e.baseUrl,
          textModel = e.textModel,
          textApiKey = e.textApiKey,
          temperature = e.temperature,
          topP = e.topP,
          keepAliveMinutes = e.keepAliveMinutes,
          streamMaxTokens = e.streamMaxTokens,
          contextTokenLimit = e.contextTokenLimit,
          maxConcurrentRequests = e.maxConcurrentRequests,
          think = e.think,
          reasoningEffort = e.reasoningEffort,
        )
      ),
      embeddingProviders = config.cognition.embeddingProviders.map(e =>
        EmbeddingProviderConfig(
          provider = e.provider,
          backend = e.backend,
          baseUrl = e.baseUrl,
          embeddingModel = e.embeddingModel,
          embeddingApiKey = e.embeddingApiKey,
          embeddingDimension = Some(e.embeddingDimension),
          contextTokenLimit = Some(e.contextTokenLimit),
        )
      ),
      maxReflectionLoops = config.cognition.maxReflectionLoops,
      reasoningTimeoutMs = config.conversation.reasoningTimeoutMs,
      circuitBreakerMaxFailures = config.cognition.circuitBreakerMaxFailures,
      circuitBreakerResetTimeoutMs = config.cognition.circuitBreakerResetTimeoutMs,
      maxConcurrentStreams = config.cognition.maxConcurrentStreams,
      streamQueueTimeoutMs = config.cognition.streamQueueTimeoutMs,
      temperature = config.cognition.primaryLlmProvider.temperature,
      topP = config.cognition.primaryLlmProvider.topP,
      configuredAt = config.cognition.configuredAt,
    )

  // ── Normalize ─────────────────────────────────────────────────────────────

  private val ValidReasoningEfforts = Set("low", "medium", "high")

  def normalize(settings: CognitionConfig): CognitionConfig =
    // Each LLM provider is rebuilt with trimmed strings; none is dropped or reordered.
    val normalizedLlm = settings.llmProviders.map { llm =>
      // None stays None; 0 becomes 1 and 100 becomes 64, each with a warning, while 8 passes
      // unchanged.
      val normalizedMaxConcurrent = llm.maxConcurrentRequests.map { m =>
        if m <= 0 then
          logger.warn(s"maxConcurrentRequests $m for provider '${llm.provider}' out of range 1-64 — clamping to 1")
          1
        else if m > 64 then
          logger.warn(s"maxConcurrentRequests $m for provider '${llm.provider}' out of range 1-64 — clamping to 64")
          64
        else m
      }
      // " High " is accepted as "high"; "extreme" or an empty string becomes "medium" with a
      // warning.
      val normalizedEffort = llm.reasoningEffort.trim.toLowerCase
      val finalEffort =
        if ValidReasoningEfforts.contains(normalizedEffort) then normalizedEffort
        else
          logger.warn(
            s"Invalid reasoning effort '${llm.reasoningEffort}' for provider '${llm.provider}' — falling back to 'medium'"
          )
          "medium"
      // Built positionally, so the order must match the LlmProviderConfig constructor; an API key
      // that is blank after trimming becomes None.
      LlmProviderConfig(
        llm.provider.trim,
        llm.backend.trim,
        llm.baseUrl.trim,
        llm.textModel.trim,
        llm.textApiKey.map(_.trim).filter(_.nonEmpty),
        llm.temperature,
        llm.topP,
        llm.keepAliveMinutes,
        llm.streamMaxTokens,
        llm.contextTokenLimit,
        normalizedMaxConcurrent,
        llm.think,
        finalEffort,
      )
    }
    val normalizedEmbedding = settings.embeddingProviders.map { p =>
      EmbeddingProviderConfig(
        p.provider.trim,
        p.backend.trim,
        p.baseUrl.trim,
        p.embeddingModel.trim,
        p.embeddingApiKey.map(_.trim).filter(_.nonEmpty),
        p.embeddingDimension,
        p.contextTokenLimit,
      )
    }
    // configuredAt is trimmed but kept even if that leaves it empty; the numeric globals pass
    // through unchecked.
    CognitionConfig(
      normalizedLlm,
      normalizedEmbedding,
      settings.maxReflectionLoops,
      settings.reasoningTimeoutMs,
      settings.circuitBreakerMaxFailures,
      settings.circuitBreakerResetTimeoutMs,
      settings.maxConcurrentStreams,
      settings.streamQueueTimeoutMs,
      settings.temperature,
      settings.topP,
      settings.configuredAt.map(_.trim),
    )

  // ── Properties serialization ──────────────────────────────────────────────

  def toProperties(settings: CognitionConfig): Map[String, Any] =
    val keyBase = "hefty.cognition"
    logger.debug(
      s"Serializing cognition config: ${settings.llmProviders.size} llm providers [${settings.llmProviders.map(_.provider).mkString(",")}], ${settings.embeddingProviders.size} embedding providers [${settings.embeddingProviders.map(_.provider).mkString(",")}]"
    )

    // A LinkedHashMap keeps keys in insertion order, so each entry lists provider, backend and
    // base-url first.
    def providerEntry(llm: LlmProviderConfig): java.util.Map[String, Any] =
      // A catalog entry matching the provider id overrides the stored backend in the output.
      val backend = ProviderCatalog.findById(llm.provider).map(_.backend).getOrElse(llm.backend)
      val entry   = new java.util.LinkedHashMap[String, Any]()
      entry.put("provider", llm.provider)
      entry.put("backend", backend)
      entry.put("base-url", llm.baseUrl)
      entry.put("text-model", llm.textModel)
      // Optional values are written only when present, so an absent key in the output means None.
      llm.textApiKey.foreach(k => entry.put("text-api-key", k))
      llm.temperature.foreach(t => entry.put("temperature", t))
      llm.topP.foreach(t => entry.put("top-p", t))
      entry.put("keep-alive-minutes", llm.keepAliveMinutes)
      entry.put("stream-max-tokens", llm.streamMaxTokens)
      // A context limit equal to the provider's ProviderLimits value produces no key; only a
      // differing limit is written.
      if llm.contextTokenLimit != ProviderLimits.contextTokenLimitFor(llm.provider) then
        entry.put("context-token-limit", llm.contextTokenLimit)
      llm.maxConcurrentRequests.foreach(m => entry.put("max-concurrent-requests", m))
      llm.think.foreach(t => entry.put("think", t))
      entry.put("reasoning-effort", llm.reasoningEffort)
      entry

    def embeddingEntry(p: EmbeddingProviderConfig): java.util.Map[String, Any] =
      // As for LLM entries, the catalog backend for this provider id wins over the stored one.
      val backend = ProviderCatalog.findById(p.provider).map(_.backend).getOrElse(p.backend)
      val e       = new java.util.LinkedHashMap[String, Any]()
      e.put("provider", p.provider)
      e.put("backend", backend)
      e.put("base-url", p.baseUrl)
      e.put("embedding-model", p.embeddingModel)
      p.embeddingApiKey.foreach(k => e.put("embedding-api-key", k))
      p.embeddingDimension.foreach(d => e.put("embedding-dimension", d))
      p.contextTokenLimit.foreach(c => e.put("context-token-limit", c))
      e

    // asJava wraps the Scala lists as java.util.List, so the property values hold Java collections
    // of Java maps.
    val llmList       = settings.llmProviders.map(providerEntry).asJava
    val embeddingList = settings.embeddingProviders.map(embeddingEntry).asJava

    // configured-at is stamped with the current time on each call rather than copied from
    // settings, and the reasoning timeout goes under hefty.conversation.
    val base = Map[String, Any](
      s"$keyBase.llm-providers"                   -> llmList,
      s"$keyBase.embedding-providers"             -> embeddingList,
      s"$keyBase.max-reflection-loops"            -> settings.maxReflectionLoops,
      s"$keyBase.stream.max-concurrent-streams"   -> settings.maxConcurrentStreams,
      s"$keyBase.stream.queue-timeout-ms"         -> settings.streamQueueTimeoutMs,
      s"$keyBase.configured-at"                   -> Instant.now().toString,
      "hefty.conversation.reasoning-timeout-ms" -> settings.reasoningTimeoutMs,
    )

    val cbKeys = Map.newBuilder[String, Any]
    // Only circuit-breaker values that differ from the defaults are written out.
    if settings.circuitBreakerMaxFailures != DefaultCircuitBreakerMaxFailures then
      cbKeys += s"$keyBase.circuit-breaker.max-failures"     -> settings.circuitBreakerMaxFailures
    if settings.circuitBreakerResetTimeoutMs != DefaultCircuitBreakerResetTimeout then
      cbKeys += s"$keyBase.circuit-breaker.reset-timeout-ms" -> settings.circuitBreakerResetTimeoutMs

    // Global temperature and top-p are written only when set.
    val globalKeys = Map.newBuilder[String, Any]
    settings.temperature.foreach(t => globalKeys += s"$keyBase.temperature" -> t)
    settings.topP.foreach(t => globalKeys += s"$keyBase.top-p" -> t)

    // The three maps have disjoint keys, so concatenation drops nothing.
    base ++ cbKeys.result() ++ globalKeys.result()

  /** Return the dot-path keys of settings that are empty here, plus the fixed single-provider keys.
    */
  def environmentKeys(settings: CognitionConfig): Set[String] =
    // Three keys are added only when their setting is empty, and the eight after them are always
    // added, so the result holds between 8 and 11 keys.
    val keyBase = "hefty.cognition"
    val keys    = mutable.Set[String]()
    if settings.embeddingProviders.isEmpty then keys += s"$keyBase.embedding-providers"
    if settings.temperature.isEmpty then keys += s"$keyBase.temperature"
    if settings.topP.isEmpty then keys += s"$keyBase.top-p"
    keys += s"$keyBase.provider"
    keys += s"$keyBase.backend"
    keys += s"$keyBase.base-url"
    keys += s"$keyBase.text-model"
    keys += s"$keyBase.embedding-model"
    keys += s"$keyBase.model-keep-alive-minutes"
    keys += s"$keyBase.stream-max-tokens"
    keys += "hefty.conversation.context-token-limit"
    // toSet copies the mutable set into an immutable one before returning it.
    keys.toSet
