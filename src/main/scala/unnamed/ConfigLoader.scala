/*
 * Builds the application's HeftyConfig from a Typesafe Config tree. loadSettings reads the `hefty`
 * section one group at a time, turns each group into a nested HeftyConfig record, and then
 * assembles them all in a single constructor call. Required groups and keys are read directly, so
 * a missing one throws the library's ConfigException and loading stops. Optional keys go through
 * the ConfigReader helpers and fall back to the private default methods further down. LLM and
 * embedding providers are read from list form first; any failure there switches to a flat-key
 * form, and a missing sqlite-vec path triggers a filesystem probe.
 */
package unnamed

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import unnamed.ConfigReader.*
import unnamed.HeftyConfig.{EmbeddingProviderEntry, LlmProviderEntry}

import java.nio.file.{Files, Paths}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** Loads [[HeftyConfig]] from an HOCON [[Config]] tree rooted at `hefty`.
  *
  * Optional settings fall back to built-in default values.
  */
object ConfigLoader extends LazyLogging:

    /** Load the full configuration from a loaded Config object.
      *
      * @param config Root Config containing the `hefty` section
      * @return The assembled HeftyConfig
      */
    def loadSettings( config : Config ) : HeftyConfig =
        // These sections are required: Config.getConfig throws ConfigException.Missing if any of
        // them is absent, so a config without, for example, `hefty.knowledge` fails here before
        // anything is built.
        val hefty = config.getConfig( "hefty" )
        val http = hefty.getConfig( "http" )
        val session = hefty.getConfig( "session" )
        val cognition = hefty.getConfig( "cognition" )
        val conversation = hefty.getConfig( "conversation" )
        val data = hefty.getConfig( "data" )
        val knowledge = hefty.getConfig( "knowledge" )
        // A dotted path read from the root section, so it reads the same key as `data.getString(
        // "dir" )` and is required.
        val dataDir = hefty.getString( "data.dir" )

        // An explicit `vec-extension-path` wins. Option.orElse takes its argument by name, so the
        // filesystem probe in findVecExtensionPath only runs when that key yields None.
        val vecExtensionPath =
            getStringOption( data, "vec-extension-path" )
                .orElse( findVecExtensionPath )

        // host and port are required. An `external-url` set to an empty string is filtered to
        // None, so later code sees the same value as when the key is absent.
        val httpConfig = HeftyConfig.Http(
            host = http.getString( "host" ),
            port = http.getInt( "port" ),
            hostname = getStringOrElse( http, "hostname", defaultHostname ),
            externalUrl = getStringOption( http, "external-url" ).filter( _.nonEmpty ),
            headless = getBooleanOrElse( http, "headless", defaultHeadless ),
        )

        // The six timing and limit values are required. Only the admin key, the multi-user flag
        // and the minimum password length are optional; the last two fall back to false and 6.
        val sessionConfig = HeftyConfig.Session(
            accessTokenSeconds = session.getLong( "access-token-seconds" ),
            refreshTokenSeconds = session.getLong( "refresh-token-seconds" ),
            challengeExpirySeconds = session.getLong( "challenge-expiry-seconds" ),
            maxSessionsPerUser = session.getInt( "max-sessions-per-user" ),
            maxTotalSessions = session.getInt( "max-total-sessions" ),
            idleTimeoutMinutes = session.getInt( "idle-timeout-minutes" ),
            adminPublicKey = getStringOption( session, "admin-public-key" ),
            multiUserEnabled = getBooleanOrElse( session, "multi-user-enabled", defaultMultiUserEnabled ),
            minPasswordLength = getIntOrElse( session, "min-password-length", defaultMinPasswordLength ),
        )

        // Try wraps the whole list read, so a missing `llm-providers` key, a wrong type, or an
        // exception while building any one entry all discard the list. In that case the flat-key
        // chain from loadProviderChain is used instead; the two forms are never merged.
        val llmProviders =
            Try( readLlmProviders( cognition ) )
                .toOption
                .getOrElse( loadProviderChain( cognition, conversation ) )

        // Same pattern as the LLM providers: a readable `embedding-providers` list is used as is;
        // otherwise a one-entry list is built from flat cognition keys.
        val embeddingProviders =
            Try { readEmbeddingProviders( cognition ) }
                .toOption
                .getOrElse( readDefaultEmbeddingProviders( cognition ) )

        val maxReflectionLoops = getIntOption( cognition, "max-reflection-loops" ).getOrElse( defaultMaxReflectionLoops )
        val configuredAt = getStringOption( cognition, "configured-at" ).filter( _.nonEmpty )

        // Operations config
        val circuitBreaker = getConfigOption( cognition, "circuit-breaker" )
        // Each circuit-breaker value falls back on its own. For example, a section with
        // `max-failures = 8` and an unparseable `reset-timeout` yields 8 failures and the default
        // 30000 ms.
        val maxFailures = circuitBreaker
            .flatMap( c => Try( readMaxFailures( c ) ).toOption )
            .getOrElse( defaultMaxFailures )
        // reset-timeout is read as a HOCON duration, so `reset-timeout = 45s` becomes 45000 here.
        val resetTimeoutMillis = circuitBreaker
            .flatMap( c => Try( readResetTimeoutMillis( c ) ).toOption )
            .getOrElse( defaultResetTimeoutMillis )

        // Stream limits default to one concurrent stream and a 300000 ms queue timeout when the
        // `stream` section or its keys are absent.
        val stream = getConfigOption( cognition, "stream" )
        val maxConcurrentStreams = stream.flatMap( getIntOption( _, "max-concurrent-streams" ) ).getOrElse( defaultMaxConcurrentStreams )
        val queueTimeoutMs = stream.flatMap( getLongOption( _, "queue-timeout-ms" ) ).getOrElse( defaultQueueTimeoutMs )

        val cognitionConfig = HeftyConfig.Cognition(
            llmProviders = llmProviders,
            embeddingProviders = embeddingProviders,
            maxReflectionLoops = maxReflectionLoops,
            circuitBreakerMaxFailures = maxFailures,
            circuitBreakerResetTimeoutMs = resetTimeoutMillis,
            maxConcurrentStreams = maxConcurrentStreams,
            streamQueueTimeoutMs = queueTimeoutMs,
            configuredAt = configuredAt,
        )

        // All four conversation values are required ints. The same section also supplies the
        // context-token-limit used by loadProviderChain.
        val conversationConfig = HeftyConfig.Conversation(
            maxRecentActivities = conversation.getInt( "max-recent-activities" ),
            idleArchiveHours = conversation.getInt( "idle-archive-hours" ),
            enrichmentTimeoutMs = conversation.getInt( "enrichment-timeout-ms" ),
            reasoningTimeoutMs = conversation.getInt( "reasoning-timeout-ms" ),
        )

        // The whole `initiatives` section is optional; each budget falls back separately when its
        // key is missing.
        val initiativesOption = getConfigOption( hefty, "initiatives" )
        val initiativesConfig = HeftyConfig.Initiatives(
            controlHistoryTokenBudget = initiativesOption
                .flatMap( c => getIntOption( c, "control-history-token-budget" ) )
                .getOrElse( defaultControlHistoryTokenBudget ),
            maxActivitiesPerPhaseBackstop = initiativesOption
                .flatMap( c => getIntOption( c, "max-activities-per-phase-backstop" ) )
                .getOrElse( defaultMaxActivitiesPerPhaseBackstop ),
        )

        // Five knowledge keys are read directly and are required: match-threshold,
        // max-matched-items, extraction-timeout-ms, max-items and auto-validate-models. Every
        // dotted sub-key, such as `learning.enabled`, is optional. Doubles are narrowed to Float,
        // so `match-threshold = 0.75` is stored as 0.75f.
        val knowledgeConfig = HeftyConfig.Knowledge(
            embeddingsEnabled = getBooleanOption( knowledge, "embeddings.enabled" ).getOrElse( defaultEmbeddingsEnabled ),
            enrichmentEnabled = getBooleanOption( knowledge, "enrichment.enabled" ).getOrElse( defaultEnrichmentEnabled ),
            matchThreshold = knowledge.getDouble( "match-threshold" ).toFloat,
            maxMatchedItems = knowledge.getInt( "max-matched-items" ),
            extractionTimeoutMs = knowledge.getLong( "extraction-timeout-ms" ),
            maxItems = knowledge.getInt( "max-items" ),
            autoValidateModels = knowledge.getBoolean( "auto-validate-models" ),
            deduplicationEnabled = getBooleanOption( knowledge, "deduplication.enabled" ).getOrElse( defaultDeduplicationEnabled ),
            learningEnabled = getBooleanOption( knowledge, "learning.enabled" ).getOrElse( defaultLearningEnabled ),
            learningMinActions = getIntOption( knowledge, "learning.min-actions" ).getOrElse( defaultLearningMinActions ),
            learningSimilarityThreshold = getDoubleOption( knowledge, "learning.similarity-threshold" )
                .map( _.toFloat ).getOrElse( defaultLearningSimilarityThreshold ),
            retrieverHybridSearchEnabled = getBooleanOption( knowledge, "retriever.hybrid-search-enabled" ).getOrElse( defaultHybridSearchEnabled ),
            retrieverVectorWeight = getDoubleOption( knowledge, "retriever.vector-weight" )
                .map( _.toFloat ).getOrElse( defaultVectorWeight ),
            retrieverFtsWeight = getDoubleOption( knowledge, "retriever.fts-weight" )
                .map( _.toFloat ).getOrElse( defaultFtsWeight ),
            retrieverRelevanceDropThreshold = getDoubleOption( knowledge, "retriever.relevance-drop-threshold" )
                .map( _.toFloat ).getOrElse( defaultRelevanceDropThreshold ),
            enrichmentMaxPerType = getIntOption( knowledge, "enrichment.max-per-type" ).getOrElse( defaultEnrichmentMaxPerType ),
            semanticCandidateLimit = getIntOption( knowledge, "semantic-retrieval.candidate-limit" )
                .getOrElse( defaultSemanticCandidateLimit ),
            semanticMaxRecalls = getIntOption( knowledge, "semantic-retrieval.max-recalls" ).getOrElse( defaultSemanticMaxRecalls ),
            semanticMinScore = getDoubleOption( knowledge, "semantic-retrieval.min-score" )
                .map( _.toFloat ).getOrElse( defaultSemanticMinScore ),
            reviewMaxItemsPerBatch = getIntOption( knowledge, "review.max-items-per-batch" ).getOrElse( defaultReviewMaxItemsPerBatch ),
            reviewMaxBatchesPerCycle =
                getIntOption( knowledge, "review.max-batches-per-cycle" ).getOrElse( defaultReviewMaxBatchesPerCycle ),
            reviewMinItemsForReview =
                getIntOption( knowledge, "review.min-items-for-review" ).getOrElse( defaultReviewMinItemsForReview ),
            reviewConsolidationThreshold = getDoubleOption( knowledge, "review.consolidation-threshold" )
                .map( _.toFloat ).getOrElse( defaultReviewConsolidationThreshold ),
            reviewMaxConsolidationSuggestions =
                getIntOption( knowledge, "review.max-consolidation-suggestions" ).getOrElse( defaultReviewMaxConsolidationSuggestions ),
            findSkillMaxSkills = getIntOption( knowledge, "find-skill.max-skills" ).getOrElse( defaultFindSkillMaxSkills ),
            findSkillMaxAntipatterns = getIntOption( knowledge, "find-skill.max-antipatterns" ).getOrElse( defaultFindSkillMaxAntipatterns ),
        )

        // With no `platform` section every field takes its default: enabled false, a 15-minute
        // sync interval, and no API key or CA PEM. Empty strings for api-key and trusted-ca-pem
        // become None.
        val platform = getConfigOption( hefty, "platform" )
        val platformConfig = HeftyConfig.Platform(
            url = platform.flatMap( c => getStringOption( c, "url" ) ).getOrElse( defaultPlatformUrl ),
            apiKey = platform.flatMap( c => getStringOption( c, "api-key" ) ).filter( _.nonEmpty ),
            enabled = platform.flatMap( c => getBooleanOption( c, "enabled" ) ).getOrElse( defaultPlatformEnabled ),
            syncIntervalMinutes = platform.flatMap( c => getIntOption( c, "sync-interval-minutes" ) )
                .getOrElse( defaultPlatformSyncIntervalMinutes ),
            submitErrorLogs = platform.flatMap( c => getBooleanOption( c, "submit-error-logs" ) )
                .getOrElse( defaultPlatformSubmitErrorLogs ),
            trustedCaPem = platform.flatMap( c => getStringOption( c, "trusted-ca-pem" ) ).filter( _.nonEmpty ),
        )

        // ca-pem-paths must be a string list. Each entry is trimmed and blank entries are dropped,
        // so `[" a.pem ", ""]` becomes List("a.pem"). A missing section, a missing key or a wrong
        // type all yield an empty list.
        val tls = getConfigOption( hefty, "tls" )
        val tlsConfig = HeftyConfig.Tls(
            caPemPaths = tls
                .flatMap( c => Try( readCaPemPaths( c ) ).toOption )
                .map( _.asScala.map( _.trim ).filter( _.nonEmpty ).toList )
                .getOrElse( emptyTlsCaPems ),
            caPemDir = tls.flatMap( c => getStringOption( c, "ca-pem-dir" ) ),
        )

        // The NLP section is optional. model-directory stays None unless set, while every other
        // field has a default.
        val nlp = getConfigOption( hefty, "nlp" )
        // Used only when `ner-entity-types` is absent.
        val defaultNerEntityTypes = List( "person", "location", "organization", "date", "time", "money", "percentage" )
        // ner-entity-types is one comma-separated string, not a HOCON list. "person, date,,"
        // becomes List("person", "date"). A string holding only commas and spaces gives an empty
        // list, not the default types.
        val nlpConfig = HeftyConfig.Nlp(
            enabled = nlp.flatMap( c => getBooleanOption( c, "enabled" ) ).getOrElse( defaultNlpEnabled ),
            modelDirectory = nlp.flatMap( c => getStringOption( c, "model-directory" ) ),
            language = nlp.flatMap( c => getStringOption( c, "language" ) ).getOrElse( defaultNlpLanguage ),
            maxTextLength = nlp.flatMap( c => getIntOption( c, "max-text-length" ) ).getOrElse( defaultNlpMaxTextLength ),
            nerEntityTypes = nlp.flatMap( c => getStringOption( c, "ner-entity-types" ) )
                .map( _.split( "," ).map( _.trim ).filter( _.nonEmpty ).toList )
                .getOrElse( defaultNerEntityTypes ),
            cacheModels = nlp.flatMap( c => getBooleanOption( c, "cache-models" ) ).getOrElse( defaultNlpCacheModels ),
            autoDownloadModels = nlp.flatMap( c => getBooleanOption( c, "auto-download-models" ) ).getOrElse( defaultNlpAutoDownloadModels ),
            modelBaseUrl = nlp.flatMap( c => getStringOption( c, "model-base-url" ) ).getOrElse( defaultNlpModelBaseUrl ),
        )

        // Unlike most later groups, `secrets` and its `keyring` subsection are required, along
        // with all three keyring keys.
        val secrets = hefty.getConfig( "secrets" )
        val keyring = secrets.getConfig( "keyring" )
        val keyringConfig = HeftyConfig.Keyring(
            enabled = keyring.getBoolean( "enabled" ),
            autoDetect = keyring.getBoolean( "auto-detect" ),
            serviceName = keyring.getString( "service-name" ),
        )

        // The encryption passphrase is the only optional secrets value.
        val secretsConfig = HeftyConfig.Secrets(
            keyring = keyringConfig,
            encryptionPassphrase = getStringOption( secrets, "encryption-passphrase" )
                .getOrElse( defaultSecretsPassphrase ),
        )

        // Read from the required `data` section; defaults to 6 connections.
        val dbPoolSize = getIntOption( data, "db-pool-size" ).getOrElse( defaultDbPoolSize )

        // A missing or non-list `available-languages` key falls back to List("en", "pl") through
        // the Try. The two values are handed to I18nCompanion.create rather than the case class
        // constructor.
        val i18n = getConfigOption( hefty, "i18n" )
        val i18nConfig = HeftyConfig.I18nCompanion.create(
            defaultLanguage = i18n.flatMap( c => getStringOption( c, "default-language" ) ).getOrElse( defaultI18nLanguage ),
            availableLanguages = i18n.flatMap( c => Try( readAvailableLanguages( c ) ).toOption )
                .getOrElse( defaultAvailableLanguages ),
        )

        // The OAuth group is read by the dotted path `email.google-oauth` under `hefty`, so the
        // whole subtree may be absent.
        val googleOAuthConfig =
            val googleOption = getConfigOption( hefty, "email.google-oauth" )
            val callbackUrl = s"http://localhost:${http.getInt( "port" )}/api/v1/bridges/email/google-auth/callback"
            // An empty redirect-uri or token-endpoint counts as unset and falls back, while an
            // empty client id or secret is kept as given.
            HeftyConfig.GoogleOAuth(
                clientId = googleOption.flatMap( c => getStringOption( c, "client-id" ) ).getOrElse( defaultGoogleClientId ),
                clientSecret = googleOption.flatMap( c => getStringOption( c, "client-secret" ) ).getOrElse( defaultGoogleClientSecret ),
                redirectUri = googleOption.flatMap( c => getStringOption( c, "redirect-uri" ) )
                    .filter( _.nonEmpty ).getOrElse( callbackUrl ),
                tokenEndpoint = googleOption.flatMap( c => getStringOption( c, "token-endpoint" ) )
                    .filter( _.nonEmpty ).getOrElse( defaultGoogleTokenEndpoint ),
            )

        // Only groups built above are passed; no field of HeftyConfig is read from the tree at
        // this point.
        HeftyConfig(
            dataDir = dataDir,
            vecExtensionPath = vecExtensionPath,
            http = httpConfig,
            session = sessionConfig,
            cognition = cognitionConfig,
            conversation = conversationConfig,
            knowledge = knowledgeConfig,
            initiatives = initiativesConfig,
            platform = platformConfig,
            tls = tlsConfig,
            nlp = nlpConfig,
            secrets = secretsConfig,
            dbPoolSize = dbPoolSize,
            i18n = i18nConfig,
            googleOAuth = googleOAuthConfig,
        )

    /** Walk up from the working directory looking for libraries/sqlite-vec/<platform dir>/vec0.<ext>
      * matching the current OS and architecture. Returns the absolute path of the extension without
      * its file suffix if found, None otherwise.
      */
    private def findVecExtensionPath : Option[String] =
        // Missing system properties become empty strings. The OS then matches none of the tests
        // below and the Linux names are chosen.
        val osName = System.getProperty( "os.name", "" )
        val osArch = System.getProperty( "os.arch", "" )
        val path = Paths.get( "." ).toAbsolutePath.normalize()
        val osLower = osName.toLowerCase
        val archLower = osArch.toLowerCase
        // Either spelling of 64-bit ARM selects the ARM directory on macOS and Linux; Windows uses
        // a single directory for every architecture.
        val arm = archLower.contains( "aarch64" ) || archLower.contains( "arm64" )
        // The Windows test comes first. For example, "Mac OS X" with arch "aarch64" picks vec-mac,
        // while "Linux" with "amd64" picks vec-linux.
        val vecDir =
            if osLower.contains( "win" ) then "vec-win"
            else if osLower.contains( "mac" ) then if arm then "vec-mac" else "vec-mac-x64"
            else if arm then "vec-linux-arm64"
            else "vec-linux"
        // The suffix follows the same OS tests: dll, dylib, or so.
        val ext =
            if osLower.contains( "win" ) then "dll"
            else if osLower.contains( "mac" ) then "dylib"
            else "so"
        // Starts at the normalized working directory and climbs one parent per pass.
        // Path.getParent returns null at the filesystem root, which ends the loop.
        var p = path.toAbsolutePath.normalize()
        while p != null do
            // The candidate keeps no suffix. Existence is checked on the sibling with the platform
            // suffix, but the suffixless path is what gets returned, e.g.
            // /work/libraries/sqlite-vec/vec-linux/vec0 when
            // /work/libraries/sqlite-vec/vec-linux/vec0.so exists.
            val candidate = p.resolve( Paths.get( "libraries", "sqlite-vec", vecDir, "vec0" ) )
            if Files.exists( candidate.resolveSibling( s"vec0.$ext" ) ) then
                logger.debug( "Dev probe resolved sqlite-vec for {} {} to {}", osName, osArch, candidate.toAbsolutePath.toString )
                // The nearest ancestor wins. Directories higher up are not examined once a match
                // is found.
                return Some( candidate.toAbsolutePath.toString )
            p = p.getParent
        None

    // ========================================================================
    // Private defaults
    // ========================================================================

    private def defaultHostname : String = "localhost"
    private def defaultHeadless : Boolean = false

    private def defaultMultiUserEnabled : Boolean = false
    private def defaultMinPasswordLength : Int = 6

    /** Migrate legacy provider IDs to canonical values from ProviderCatalog. */
    private def migrateProviderId( id : String ) : String =
        // Delegates to ProviderCatalog and logs only when the id actually changed, so canonical
        // ids pass through silently.
        val normalized = ProviderCatalog.normalizeProviderId( id )
        if normalized != id then logger.debug( "Migrated legacy provider id '{}' to '{}'", id, normalized )
        normalized

    private def defaultBackendName : String = "openai"
    /**
     * An id unknown to ProviderCatalog gets defaultBackendName as its backend instead of failing.
     */
    private def backendFor( id : String ) : String = ProviderCatalog.findById( id ).map( _.backend ).getOrElse( defaultBackendName )
    /**
     * Throws when max-failures is missing or not an int; the caller's Try turns that into the
     * default of 5.
     */
    private def readMaxFailures( config : Config ) : Int = config.getInt( "max-failures" )
    private def defaultMaxFailures : Int = 5
    /**
     * getDuration accepts HOCON units, so "2m" becomes 120000. A bare number is taken as
     * milliseconds by the library.
     */
    private def readResetTimeoutMillis( config : Config ) : Long = config.getDuration( "reset-timeout" ).toMillis
    private def defaultResetTimeoutMillis : Long = 30000L
    /**
     * Keeps max-concurrent-requests within 1 to 64 inclusive, logging a warning whenever it
     * changes the value. For example 0 or -3 become 1, 100 becomes 64, and 8 is returned
     * unchanged.
     */
    private def clampConcurrentRequests( i : Int, providerId : String ) : Int =
        if i <= 0 then
            logger.warn( "max-concurrent-requests = {} for provider '{}' out of range 1-64 — clamping to 1", i, providerId )
            1
        else if i > 64 then
            logger.warn( "max-concurrent-requests = {} for provider '{}' out of range 1-64 — clamping to 64", i, providerId )
            64
        else i

    private def defaultLlmProvider : String = "ollama"
    private def defaultLlmBaseUrl : String = "http://localhost:11434"
    private def defaultLlmModel : String = "gemma4:e4b"
    /**
     * Provider-specific defaults come from ProviderLimits. The Option results mean a provider may
     * have no default, leaving the entry's field None.
     */
    private def defaultTemperature( id : String ) : Option[Double] = ProviderLimits.temperatureFor( id )
    private def defaultTopP( id : String ) : Option[Double] = ProviderLimits.topPFor( id )
    private def defaultKeepAliveMinutes : Int = 15
    private def defaultStreamMaxTokens( id : String ) : Int = ProviderLimits.streamMaxTokensFor( id )
    private def defaultContextTokenLimit( id : String ) : Int = ProviderLimits.contextTokenLimitFor( id )
    /**
     * Unlike an explicit setting, this default is not passed through clampConcurrentRequests.
     */
    private def defaultMaxConcurrentRequests( id : String ) : Option[Int] = ProviderLimits.maxConcurrentRequestsFor( id )
    private def defaultReasoningEffort : String = "medium"
    private def defaultEmbeddingProvider : String = "ollama"
    private def defaultEmbeddingModel : String = "nomic-embed-text"
    private def defaultEmbeddingBaseUrl : String = "http://localhost:11434"
    private def defaultEmbeddingDimension( model : String ) : Int = EmbeddingModels.dimensionOf( model )
    private def defaultEmbeddingContextTokenLimit : Int = 2048

    /**
     * getConfigList throws if `llm-providers` is missing or is not a list of objects; loadSettings
     * catches that and switches to loadProviderChain. Each element is read on its own, and list
     * order is kept in the result.
     */
    private def readLlmProviders( config : Config ) : List[LlmProviderEntry] =
        val list = config.getConfigList( "llm-providers" ).asScala.toList
        list.map { cfg =>
            // The provider id is normalized first, because both the backend lookup and every
            // ProviderLimits default below are keyed on the normalized id.
            val provider = migrateProviderId( getStringOrElse( cfg, "provider", defaultLlmProvider ) )
            val backend = backendFor( provider )
            val baseUrl = getStringOrElse( cfg, "base-url", defaultLlmBaseUrl )
            val textModel = getStringOrElse( cfg, "text-model", defaultLlmModel )
            val apiKey = getStringOption( cfg, "text-api-key" ).filter( _.nonEmpty )
            val temperature = getDoubleOption( cfg, "temperature" ).orElse( defaultTemperature( provider ) )
            val topP = getDoubleOption( cfg, "top-p" ).orElse( defaultTopP( provider ) )
            val keepAlive = getIntOption( cfg, "keep-alive-minutes" ).getOrElse( defaultKeepAliveMinutes )
            val streamMax = getIntOption( cfg, "stream-max-tokens" ).getOrElse( defaultStreamMaxTokens( provider ) )
            val contextLimit = getIntOption( cfg, "context-token-limit" ).getOrElse( defaultContextTokenLimit( provider ) )
            // An explicit value is clamped to 1–64. Only when the key is absent does the
            // provider's default apply.
            val maxConcurrent = getIntOption( cfg, "max-concurrent-requests" )
                .map( clampConcurrentRequests( _, provider ) )
                .orElse( defaultMaxConcurrentRequests( provider ) )
            HeftyConfig.LlmProviderEntry(
                provider = provider,
                backend = backend,
                baseUrl = baseUrl,
                textModel = textModel,
                textApiKey = apiKey,
                temperature = temperature,
                topP = topP,
                keepAliveMinutes = keepAlive,
                streamMaxTokens = streamMax,
                contextTokenLimit = contextLimit,
                maxConcurrentRequests = maxConcurrent,
                think = getBooleanOption( cfg, "think" ),
                reasoningEffort = getStringOrElse( cfg, "reasoning-effort", defaultReasoningEffort ),
            )
        }

    /**
     * Defaults for the flat-key primary provider in loadProviderChain. They match the list-form
     * defaults but are kept separate.
     */
    private def defaultSecondaryProvider : String = "ollama"
    private def defaultSecondaryBaseUrl : String = "http://localhost:11434"
    private def defaultSecondaryModel : String = "gemma4:e4b"
    private def defaultSecondaryTemperature( id : String ) : Option[Double] = ProviderLimits.temperatureFor( id )
    private def defaultSecondaryTopP( id : String ) : Option[Double] = ProviderLimits.topPFor( id )
    private def defaultSecondaryKeepAliveMinutes : Int = 15
    private def defaultSecondaryStreamMaxTokens( id : String ) : Int = ProviderLimits.streamMaxTokensFor( id )
    private def defaultSecondaryContextTokenLimit( id : String ) : Int = ProviderLimits.contextTokenLimitFor( id )
    private def defaultSecondaryMaxConcurrentRequests( id : String ) : Option[Int] = ProviderLimits.maxConcurrentRequestsFor( id )

    /**
     * Throws if `fallbacks` is absent or not a list of objects; loadProviderChain then uses
     * emptyFallbacks.
     */
    private def readFallbacks( config : Config ) : List[Config] =
        config.getConfigList( "fallbacks" ).asScala.toList
    private def emptyFallbacks : List[Config] = Nil
    private def defaultFallbackProvider : String = "ollama"
    private def defaultFallbackBaseUrl : String = "http://localhost:11434"
    private def defaultFallbackModel : String = ""

    /**
     * Builds the provider list from flat keys directly under `cognition`. The keep-alive key here
     * is `model-keep-alive-minutes` rather than the list form's `keep-alive-minutes`. The
     * context-token-limit is taken from the `conversation` section, not from `cognition`.
     */
    private def loadProviderChain( config : Config, conversation : Config ) : List[LlmProviderEntry] =
        val provider = migrateProviderId( getStringOrElse( config, "provider", defaultSecondaryProvider ) )
        val baseUrl = getStringOrElse( config, "base-url", defaultSecondaryBaseUrl )
        val backend = backendFor( provider )
        val textModel = getStringOrElse( config, "text-model", defaultSecondaryModel )
        val apiKey = getStringOption( config, "text-api-key" ).filter( _.nonEmpty )
        val temperature = getDoubleOption( config, "temperature" ).orElse( defaultSecondaryTemperature( provider ) )
        val topP = getDoubleOption( config, "top-p" ).orElse( defaultSecondaryTopP( provider ) )
        val keepAlive = getIntOption( config, "model-keep-alive-minutes" ).getOrElse( defaultSecondaryKeepAliveMinutes )
        val streamMax = getIntOption( config, "stream-max-tokens" ).getOrElse( defaultSecondaryStreamMaxTokens( provider ) )
        val contextLimit = getIntOption( conversation, "context-token-limit" ).getOrElse( defaultSecondaryContextTokenLimit( provider ) )
        val maxConcurrent = getIntOption( config, "max-concurrent-requests" )
            .map( clampConcurrentRequests( _, provider ) )
            .orElse( defaultSecondaryMaxConcurrentRequests( provider ) )

        // The primary entry leaves think and reasoningEffort out, so they take LlmProviderEntry's
        // constructor defaults.
        val primary = HeftyConfig.LlmProviderEntry(
            provider = provider,
            backend = backend,
            baseUrl = baseUrl,
            textModel = textModel,
            textApiKey = apiKey,
            temperature = temperature,
            topP = topP,
            keepAliveMinutes = keepAlive,
            streamMaxTokens = streamMax,
            contextTokenLimit = contextLimit,
            maxConcurrentRequests = maxConcurrent,
        )

        // Fallback entries set only provider, backend, base URL, model and API key. Temperature,
        // limits and concurrency take the constructor defaults rather than ProviderLimits values,
        // and no clamping applies.
        val fallbacks = Try( readFallbacks( config ) ).toOption.getOrElse( emptyFallbacks ).map { cfg =>
            val fbProvider = migrateProviderId( getStringOrElse( cfg, "provider", defaultFallbackProvider ) )
            val fbBackend = backendFor( fbProvider )
            val fbBaseUrl = getStringOrElse( cfg, "base-url", defaultFallbackBaseUrl )
            val fbTextModel = getStringOrElse( cfg, "text-model", defaultFallbackModel )
            val fbApiKey = getStringOption( cfg, "text-api-key" ).filter( _.nonEmpty )
            HeftyConfig.LlmProviderEntry(
                provider = fbProvider,
                backend = fbBackend,
                baseUrl = fbBaseUrl,
                textModel = fbTextModel,
                textApiKey = fbApiKey,
            )
        }

        // The primary entry always comes first, so this list is never empty, even when no
        // fallbacks are configured.
        primary :: fallbacks

    /**
     * Throws if `embedding-providers` is missing or not a list of objects, which sends
     * loadSettings to readDefaultEmbeddingProviders.
     */
    private def readEmbeddingProviders( config : Config ) : List[EmbeddingProviderEntry] =
        val list = config.getConfigList( "embedding-providers" ).asScala.toList
        list.map { cfg =>
            val provider = migrateProviderId( getStringOrElse( cfg, "provider", defaultEmbeddingProvider ) )
            val model = getStringOrElse( cfg, "embedding-model", defaultEmbeddingModel )
            val backend = backendFor( provider )
            val baseUrl = getStringOrElse( cfg, "base-url", defaultEmbeddingBaseUrl )
            val apiKey = getStringOption( cfg, "embedding-api-key" ).filter( _.nonEmpty )
            // Without an explicit dimension, the size is looked up by model name through
            // EmbeddingModels, so changing the model changes the default dimension.
            val dimension = getIntOption( cfg, "embedding-dimension" )
                .getOrElse( defaultEmbeddingDimension( model ) )
            HeftyConfig.EmbeddingProviderEntry(
                provider = provider,
                backend = backend,
                baseUrl = baseUrl,
                embeddingModel = model,
                embeddingApiKey = apiKey,
                embeddingDimension = dimension,
                contextTokenLimit = getIntOption( cfg, "context-token-limit" )
                    .getOrElse( defaultEmbeddingContextTokenLimit ),
            )
        }

    private def defaultEmbeddingProviderForList : String = "ollama"
    private def defaultEmbeddingBaseUrlForList : String = "http://localhost:11434"
    private def defaultEmbeddingModelForList : String = "nomic-embed-text"
    private def defaultEmbeddingDimensionForList( model : String ) : Int = EmbeddingModels.dimensionOf( model )

    /**
     * Reads the flat embedding keys under `cognition` and always returns a single entry.
     */
    private def readDefaultEmbeddingProviders( config : Config ) : List[EmbeddingProviderEntry] =
        val provider = migrateProviderId( getStringOrElse( config, "provider", defaultEmbeddingProviderForList ) )
        val baseUrl = getStringOrElse( config, "base-url", defaultEmbeddingBaseUrlForList )
        // embedding-backend overrides provider and embedding-base-url overrides base-url. For
        // example, provider "x" with no embedding-backend yields an entry whose provider is the
        // normalized "x".
        val embeddingBackend = migrateProviderId( getStringOrElse( config, "embedding-backend", provider ) )
        val embeddingBaseUrl = getStringOrElse( config, "embedding-base-url", baseUrl )
        val embeddingModel = getStringOrElse( config, "embedding-model", defaultEmbeddingModelForList )
        val backend = backendFor( embeddingBackend )
        val apiKey = getStringOption( config, "embedding-api-key" ).filter( _.nonEmpty )
        val dimension = getIntOption( config, "embedding-dimension" )
            .getOrElse( defaultEmbeddingDimensionForList( embeddingModel ) )
        List(
            HeftyConfig.EmbeddingProviderEntry(
                provider = embeddingBackend,
                backend = backend,
                baseUrl = embeddingBaseUrl,
                embeddingModel = embeddingModel,
                embeddingApiKey = apiKey,
                embeddingDimension = dimension,
            ),
        )

    /**
     * Fallback values used by loadSettings when optional cognition, initiatives and knowledge keys
     * are absent.
     */
    private def defaultMaxReflectionLoops : Int = 100
    private def defaultMaxConcurrentStreams : Int = 1
    private def defaultQueueTimeoutMs : Long = 300_000L
    private def defaultControlHistoryTokenBudget : Int = 8192
    private def defaultMaxActivitiesPerPhaseBackstop : Int = 40
    private def defaultEmbeddingsEnabled : Boolean = true
    private def defaultEnrichmentEnabled : Boolean = true
    private def defaultDeduplicationEnabled : Boolean = true
    private def defaultLearningEnabled : Boolean = true
    private def defaultLearningMinActions : Int = 1
    private def defaultLearningSimilarityThreshold : Float = 0.85f
    private def defaultHybridSearchEnabled : Boolean = true
    /**
     * Default hybrid-retrieval weights: 0.7 for vector and 0.3 for full-text search.
     */
    private def defaultVectorWeight : Float = 0.7f
    private def defaultFtsWeight : Float = 0.3f
    private def defaultRelevanceDropThreshold : Float = 0.4f
    private def defaultEnrichmentMaxPerType : Int = 20
    private def defaultSemanticCandidateLimit : Int = 10
    private def defaultSemanticMaxRecalls : Int = 3
    private def defaultSemanticMinScore : Float = 0.3f
    private def defaultReviewMaxItemsPerBatch : Int = 5
    private def defaultReviewMaxBatchesPerCycle : Int = 3
    private def defaultReviewMinItemsForReview : Int = 3
    private def defaultReviewConsolidationThreshold : Float = 0.82f
    private def defaultReviewMaxConsolidationSuggestions : Int = 5
    private def defaultFindSkillMaxSkills : Int = 3
    private def defaultFindSkillMaxAntipatterns : Int = 3

    /**
     * Platform defaults apply per key, even when the `platform` section exists.
     */
    private def defaultPlatformUrl : String = "https://platform.service.example"
    private def defaultPlatformEnabled : Boolean = false
    private def defaultPlatformSyncIntervalMinutes : Int = 15
    private def defaultPlatformSubmitErrorLogs : Boolean = false

    /**
     * Returns the Java list unchanged; trimming and blank removal happen in loadSettings.
     */
    private def readCaPemPaths( config : Config ) : java.util.List[String] = config.getStringList( "ca-pem-paths" )
    private def emptyTlsCaPems : List[String] = List.empty[String]

    private def defaultNlpEnabled : Boolean = true
    private def defaultNlpLanguage : String = "en"
    /**
     * Default maximum NLP input length, in characters as the key name states, of 500000.
     */
    private def defaultNlpMaxTextLength : Int = 500_000
    private def defaultNlpCacheModels : Boolean = true
    private def defaultNlpAutoDownloadModels : Boolean = true
    private def defaultNlpModelBaseUrl : String = "https://downloads.sourceforge.net/project/opennlp/models-1.5/"
    private def defaultSecretsPassphrase : String = ""
    private def defaultDbPoolSize : Int = 6

    private def defaultI18nLanguage : String = "en"
    /**
     * Throws when the key is missing or not a string list; loadSettings catches this and uses
     * defaultAvailableLanguages.
     */
    private def readAvailableLanguages( config : Config ) : List[String] = config.getStringList( "available-languages" ).asScala.toList
    private def defaultAvailableLanguages : List[String] = List( "en", "pl" )
    private def defaultGoogleClientId : String = ""
    private def defaultGoogleClientSecret : String = ""
    /**
     * Used when token-endpoint is absent or empty.
     */
    private def defaultGoogleTokenEndpoint : String = "https://oauth2.googleapis.com/token"

    /** The embedding model name of an embedding provider entry. */
    def embeddingModelName( entry : EmbeddingProviderEntry ) : String = entry.embeddingModel

    /** True when the string holds anything but whitespace. */
    def isNonBlank( s : String ) : Boolean = !s.isBlank
