package unnamed

/** Context for reasoning operations.
  * @param activity
  *   Core activity information
  * @param availableInstruments
  *   Available capabilities with access info
  * @param conversationHistory
  *   Recent conversation messages for immediate context
  * @param reflectionsHistory
  *   Past reflections from previous reasoning cycles
  * @param pendingCues
  *   Processed cue outputs ready for reasoning cycle
  * @param userName
  *   Current user's preferred name - None if not identified
  * @param userInstructions
  *   User-defined instructions from their profile - None if not set
  * @param agentName
  *   Configured agent name for self-reference - None if not configured
  * @param agentLanguage
  *   Configured agent language - None if not configured
  * @param imageContentParts
  *   Image content parts for multimodal reasoning
  * @param userSecrets
  *   User secrets available for instrument execution
  * @param resultResolver
  *   Resolves a run to its completion result string (None if not yet done)
  * @param conversationSource
  *   Client type that initiated this conversation - None if unknown
  * @param activityDirPath
  *   Filesystem path to the activity directory - None if not configured
  * @param activityFilesUrl
  *   Base URL for activity files - None if not configured
  * @param keywordCatalog
  *   Formatted keyword catalog for the reasoning prompt - None if not configured
  * @param personaPreamble
  *   Personality preamble - None for default
  */
final case class ReasoningContext(
  activity: Activity,
  availableInstruments: List[hefty.core.cognition.InstrumentInfo],
  conversationHistory: List[ConversationMessage],
  reflectionsHistory: List[String] = List.empty,
  pendingCues: List[String] = List.empty,
  loopRecaps: List[LoopRecap] = List.empty,
  userName: Option[String],
  userInstructions: Option[String],
  agentName: Option[String],
  agentLanguage: Option[String],
  imageContentParts: List[ContentPart],
  userSecrets: List[SecretInfo],
  resultResolver: Int => Option[String],
  conversationSource: Option[String],
  activityDirPath: Option[String],
  activityFilesUrl: Option[String],
  keywordCatalog: Option[String],
  personaPreamble: Option[String],
  providerPreference: Option[unnamed.ProviderPreference],
  continuationHistory: List[ConversationMessage] = List.empty,
  streamMaxTokensMultiplier: Option[Double] = None
)
