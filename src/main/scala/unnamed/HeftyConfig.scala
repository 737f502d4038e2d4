package unnamed

import scala.collection.mutable

/** Aggregate runtime configuration. */
case class HeftyConfig(
    dataDir: String,
    vecExtensionPath: Option[String],
    // HTTP
    http: HeftyConfig.Http,
    // Session and authentication
    session: HeftyConfig.Session,
    // Cognition: LLM provider configuration
    cognition: HeftyConfig.Cognition,
    // Conversation behaviour configuration
    conversation: HeftyConfig.Conversation,
    // Knowledge
    knowledge: HeftyConfig.Knowledge,
    // Initiatives
    initiatives: HeftyConfig.Initiatives,
    // Platform services
    platform: HeftyConfig.Platform,
    // TLS
    tls: HeftyConfig.Tls,
    // NLP
    nlp: HeftyConfig.Nlp,
    // Secrets operational config
    secrets: HeftyConfig.Secrets,
    // Database operational config
    dbPoolSize: Int,
    // Internationalization
    i18n: HeftyConfig.I18n,
    // Google OAuth configuration
    googleOAuth: HeftyConfig.GoogleOAuth
) {

  /** Returns a list of human-readable validation error messages; empty if valid. */
  def validationErrors: List[String] = {
    // Every check runs and appends to the buffer instead of stopping at the first failure.
    // Messages come out in the order the checks appear.
    val buf = mutable.ListBuffer[String]()

    // Both bounds are inclusive, so port 0 passes.
    if (http.port < 0 || http.port > 65535)
      buf += s"http.port must be between 0 and 65535, got ${http.port}"

    // An empty list yields a single error and skips the per-entry checks. primaryLlmProvider calls
    // head, which throws NoSuchElementException on an empty list, so it depends on this check
    // having passed.
    if (cognition.llmProviders.isEmpty)
      buf += "cognition.llm-providers must contain at least one LLM provider entry"
    else
      // The index in each message is the entry's position in the list, so the second entry is
      // reported as llm-providers[1].
      cognition.llmProviders.zipWithIndex.foreach { case (entry, index) =>
        // Common per-entry fields apply regardless of backend.
        if (entry.textModel.isEmpty)
          buf += s"cognition.llm-providers[$index].text-model must not be empty"
        if (entry.baseUrl.isEmpty)
          buf += s"cognition.llm-providers[$index].base-url must not be empty"

        if (entry.keepAliveMinutes <= 0)
          buf += s"cognition.llm-providers[$index].keep-alive-minutes must be positive, got ${entry.keepAliveMinutes}"
        if (entry.streamMaxTokens <= 0)
          buf += s"cognition.llm-providers[$index].stream-max-tokens must be positive, got ${entry.streamMaxTokens}"
        if (entry.contextTokenLimit <= 0)
          buf += s"cognition.llm-providers[$index].context-token-limit must be positive, got ${entry.contextTokenLimit}"
        // Only these reasoning effort levels are accepted.
        if (!Set("low", "medium", "high").contains(entry.reasoningEffort))
          buf += s"cognition.llm-providers[$index].reasoning-effort must be one of low|medium|high, got '${entry.reasoningEffort}'"
      }

    if (cognition.maxReflectionLoops <= 0)
      buf += s"cognition.maxReflectionLoops must be positive, got ${cognition.maxReflectionLoops}"
    if (cognition.circuitBreakerMaxFailures <= 0)
      buf += s"cognition.circuit-breaker-max-failures must be positive, got ${cognition.circuitBreakerMaxFailures}"
    if (cognition.circuitBreakerResetTimeoutMs <= 0L)
      buf += s"cognition.circuit-breaker-reset-timeout-ms must be positive, got ${cognition.circuitBreakerResetTimeoutMs}"

    // Embedding providers
    cognition.embeddingProviders.zipWithIndex.foreach { case (e, idx) =>
      if (e.embeddingModel.isEmpty)
        buf += s"cognition.embedding-providers[$idx].embedding-model must not be empty"
      if (e.baseUrl.isEmpty)
        buf += s"cognition.embedding-providers[$idx].base-url must not be empty"
      if (e.embeddingDimension <= 0)
        buf += s"cognition.embedding-providers[$idx].embedding-dimension must be positive, got ${e.embeddingDimension}"
      if (e.contextTokenLimit <= 0)
        buf += s"cognition.embedding-providers[$idx].context-token-limit must be positive, got ${e.contextTokenLimit}"
    }

    // Zero passes, unlike most counts here, which must be strictly positive.
    if (conversation.maxRecentActivities < 0)
      buf += s"conversation.maxRecentActivities must be non-negative, got ${conversation.maxRecentActivities}"
    if (conversation.idleArchiveHours <= 0)
      buf += s"conversation.idleArchiveHours must be positive, got ${conversation.idleArchiveHours}"

    // Both bounds are inclusive, so 0.0 and 1.0 are accepted.
    if (
      knowledge.matchThreshold < 0.0f || knowledge.matchThreshold > 1.0f
    )
      buf += s"knowledge.matchThreshold must be between 0.0 and 1.0, got ${knowledge.matchThreshold}"
    if (knowledge.maxMatchedItems <= 0)
      buf += s"knowledge.maxMatchedItems must be positive, got ${knowledge.maxMatchedItems}"
    if (knowledge.maxItems <= 0)
      buf += s"knowledge.maxItems must be positive, got ${knowledge.maxItems}"
    // Same inclusive 0.0 to 1.0 range as matchThreshold.
    if (
      knowledge.retrieverRelevanceDropThreshold < 0.0f || knowledge.retrieverRelevanceDropThreshold > 1.0f
    )
      buf += s"knowledge.retrieverRelevanceDropThreshold must be between 0.0 and 1.0, got ${knowledge.retrieverRelevanceDropThreshold}"
    if (knowledge.enrichmentMaxPerType <= 0)
      buf += s"knowledge.enrichmentMaxPerType must be positive, got ${knowledge.enrichmentMaxPerType}"

    if (initiatives.controlHistoryTokenBudget <= 0)
      buf += s"initiatives.controlHistoryTokenBudget must be positive, got ${initiatives.controlHistoryTokenBudget}"
    if (initiatives.maxActivitiesPerPhaseBackstop <= 0)
      buf += s"initiatives.maxActivitiesPerPhaseBackstop must be positive, got ${initiatives.maxActivitiesPerPhaseBackstop}"

    if (session.accessTokenSeconds <= 0L)
      buf += s"session.accessTokenSeconds must be positive, got ${session.accessTokenSeconds}"
    if (session.refreshTokenSeconds <= 0L)
      buf += s"session.refreshTokenSeconds must be positive, got ${session.refreshTokenSeconds}"
    // Both bounds are inclusive, so 1 and 128 pass and 0 or 129 fail.
    if (session.minPasswordLength <= 0 || session.minPasswordLength > 128)
      buf += s"session.min-password-length must be between 1 and 128, got ${session.minPasswordLength}"

    if (nlp.maxTextLength <= 0)
      buf += s"nlp.maxTextLength must be positive, got ${nlp.maxTextLength}"
    if (nlp.language.isEmpty)
      buf += "nlp.language must not be empty"
    if (nlp.modelBaseUrl.isEmpty)
      buf += "nlp.modelBaseUrl must not be empty"

    if (dbPoolSize <= 0)
      buf += s"dbPoolSize must be positive, got $dbPoolSize"

    // An empty default language usually also fails the membership check below, giving two
    // messages.
    if (i18n.defaultLanguage.isEmpty)
      buf += "i18n.default-language must not be empty"
    // The membership check runs only when the list is non-empty, so an empty list produces one
    // message, not two. contains is an exact string match, so "EN" does not satisfy a default of
    // "en".
    if (i18n.availableLanguages.isEmpty)
      buf += "i18n.available-languages must not be empty"
    else if (!i18n.availableLanguages.contains(i18n.defaultLanguage))
      buf += s"i18n.available-languages must contain the default language '${i18n.defaultLanguage}'"

    // An empty list means every check above passed.
    buf.toList
  }
}

object HeftyConfig {

  /** Conversation behaviour configuration. */
  case class Conversation(
      maxRecentActivities: Int,
      idleArchiveHours: Int,
      enrichmentTimeoutMs: Int,
      reasoningTimeoutMs: Int
  )

  /** Runtime configuration for the Knowledge module. */
  case class Knowledge(
      embeddingsEnabled: Boolean,
      enrichmentEnabled: Boolean,
      matchThreshold: Float,
      maxMatchedItems: Int,
      extractionTimeoutMs: Long,
      maxItems: Int,
      autoValidateModels: Boolean,
      deduplicationEnabled: Boolean,
      learningEnabled: Boolean,
      learningMinActions: Int,
      learningSimilarityThreshold: Float,
      retrieverHybridSearchEnabled: Boolean,
      retrieverVectorWeight: Float,
      retrieverFtsWeight: Float,
      retrieverRelevanceDropThreshold: Float,
      enrichmentMaxPerType: Int,
      semanticCandidateLimit: Int,
      semanticMaxRecalls: Int,
      semanticMinScore: Float,
      reviewMaxItemsPerBatch: Int,
      private val reviewMaxBatchesPerCycle: Int,
      private val reviewMinItemsForReview: Int,
      reviewConsolidationThreshold: Float,
      reviewMaxConsolidationSuggestions: Int,
      findSkillMaxSkills: Int,
      findSkillMaxAntipatterns: Int
  )

  /** Initiative / interpreter-loop limits. */
  case class Initiatives(
      controlHistoryTokenBudget: Int,
      maxActivitiesPerPhaseBackstop: Int
  )

  /** TLS configuration.
    *
    * @param caPemPaths
    *   Paths to one or more PEM files containing CA certificates.
    * @param caPemDir
    *   Optional directory holding a CA certificate file.
    */
  case class Tls(
      caPemPaths: List[String],
      caPemDir: Option[String]
  )

  /** I18n configuration.
    *
    * @param defaultLanguage
    *   Language tag used when no language can be detected
    * @param availableLanguages
    *   Languages the system can produce
    */
  case class I18n(
      defaultLanguage: String = "en",
      availableLanguages: List[String] = List("en", "pl")
  )

  /** Builds an [[I18n]] section; its defaults are the compiled ones I18n falls back to. */
  object I18nCompanion {
    val defaultLanguage: String = "en"
    val defaultAvailableLanguages: List[String] = List("en", "pl")

    def create(defaultLanguage: String, availableLanguages: List[String]): I18n =
      I18n(defaultLanguage, availableLanguages)
  }

  /** HTTP server configuration.
    *
    * @param port
    *   TCP port to bind
    * @param hostname
    *   Hostname used to build the public URL when no external URL is set
    */
  case class Http(
      host: String,
      port: Int,
      private val hostname: String,
      private val externalUrl: Option[String],
      headless: Boolean
  ) {

    /** Public URL for the API. Precedence: explicit external-url > built from hostname and port. */
    def publicUrl: Option[String] = externalUrl.orElse(fallbackUrl)

    private def fallbackUrl: Option[String] = Some(
      if (port == 443) s"https://$hostname"
      else if (port == 80) s"http://$hostname"
      else s"http://$hostname:$port"
    )
  }

  /** Secrets store operational configuration (keyring and passphrase). */
  case class Secrets(
      keyring: Keyring,
      private val encryptionPassphrase: String
  )

  /** Google OAuth client configuration.
    *
    * @param clientId    OAuth client ID
    * @param clientSecret OAuth client secret
    * @param redirectUri Local callback URI
    * @param tokenEndpoint Token endpoint URI
    */
  case class GoogleOAuth(
      clientId: String,
      clientSecret: String,
      redirectUri: String,
      tokenEndpoint: String
  ) {
    /** Returns true when both client id and client secret are non-empty. */
    def hasCredentials: Boolean =
      // Only emptiness is tested, so a whitespace-only id or secret counts as present.
      clientId.nonEmpty && clientSecret.nonEmpty
  }

  /** Cognition configuration.
    *
    * Groups LLM provider list, embedding providers, reflection settings,
    * circuit breaker, stream limits and configuration timestamp.
    */
  case class Cognition(
    llmProviders: List[LlmProviderEntry],
    embeddingProviders: List[EmbeddingProviderEntry],
    maxReflectionLoops: Int,
    circuitBreakerMaxFailures: Int,
    circuitBreakerResetTimeoutMs: Long,
    maxConcurrentStreams: Int,
    streamQueueTimeoutMs: Long,
    configuredAt: Option[String]
) {
    /**
     * Throws on an empty llmProviders list. Call it only on a config whose validationErrors did
     * not report an empty provider list.
     */
    def primaryLlmProvider: LlmProviderEntry = llmProviders.head
    /**
     * Only the first embedding entry is used. With no embedding providers this is None.
     */
    def primaryEmbeddingApiKey: Option[String] = embeddingProviders.headOption.flatMap(_.embeddingApiKey).filter(ConfigLoader.isNonBlank)
}

  /** One configured LLM provider entry. */
  final case class LlmProviderEntry(
      provider: String,
      backend: String,
      baseUrl: String,
      textModel: String,
      textApiKey: Option[String],
      temperature: Option[Double] = None,
      topP: Option[Double] = None,
      keepAliveMinutes: Int = 15,
      streamMaxTokens: Int = ProviderLimits.getFallbackStreamMaxTokens,
      contextTokenLimit: Int = ProviderLimits.getFallbackContextTokenLimit,
      maxConcurrentRequests: Option[Int] = None,
      think: Option[Boolean] = None,
      // One of "low", "medium" or "high".
      reasoningEffort: String = "medium",
)

  /** One embedding provider configuration. */
  final case class EmbeddingProviderEntry(
      provider: String,
      backend: String,
      baseUrl: String,
      embeddingModel: String,
      embeddingApiKey: Option[String],
      embeddingDimension: Int,
      // Provider's context window for the embedding model — the
      // maximum input token count the model accepts.
      contextTokenLimit: Int = 2048
  )

   /**
    * Session token lifetime and password limits. validationErrors checks only accessTokenSeconds,
    * refreshTokenSeconds and minPasswordLength; the session counts and timeouts are not
    * range-checked.
    */
   case class Session(
      accessTokenSeconds: Long,
      refreshTokenSeconds: Long,
      challengeExpirySeconds: Long,
      maxSessionsPerUser: Int,
      maxTotalSessions: Int,
      idleTimeoutMinutes: Int,
      adminPublicKey: Option[String],
      multiUserEnabled: Boolean,
      minPasswordLength: Int
  )

   /**
    * NLP settings. validationErrors requires a positive maxTextLength and non-empty language and
    * modelBaseUrl; the other fields are not checked.
    */
   case class Nlp(
      private val enabled: Boolean,
      modelDirectory: Option[String],
      language: String,
      maxTextLength: Int,
      nerEntityTypes: List[String],
      cacheModels: Boolean,
      autoDownloadModels: Boolean,
      modelBaseUrl: String
  )

   /**
    * Platform service settings. validationErrors does not check any of these fields.
    */
   case class Platform(
      url: String,
      apiKey: Option[String],
      enabled: Boolean,
      syncIntervalMinutes: Int,
      submitErrorLogs: Boolean,
      trustedCaPem: Option[String]
  )

   /**
    * Keyring settings used by Secrets. validationErrors does not check any of these fields.
    */
   case class Keyring(
      enabled: Boolean,
      autoDetect: Boolean,
      serviceName: String
  )

}
