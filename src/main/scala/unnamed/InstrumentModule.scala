package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.InstrumentManager
import hefty.core.instrument.security.RoleBasedInstrumentFilter

import java.nio.file.Path

/**
 * The instrument manager with the built-in instruments (files, web, commands, images, secrets,
 * identity, activities, cognition, knowledge and the provider instruments); it loads the dynamic API, prompt and MCP instruments and the plugin JARs
 * kept in the data directory. The role filter decides which of them a caller may use.
 */
trait InstrumentModule extends LazyLogging:
  self: StorageModule & CognitionModule & KnowledgeModule & ProviderModule =>

  def getDataDir: Path
  def getMergedTypesafeConfig: com.typesafe.config.Config
  def getExecutionContext: scala.concurrent.ExecutionContext

  private lazy val instrumentFilter: RoleBasedInstrumentFilter =
    RoleBasedInstrumentFilter.fromConfig(getMergedTypesafeConfig)

  private lazy val instrumentManager: InstrumentManager =
    val knowledge = getKnowledgeComponents
    val builtIns =
      List(FileAssist, WebAssist, RunCommandInstrument, ImageAssistInstrument, SecretsInstrument(), IdentityInstrument()) :::
        InstrumentFactory.instrumentsFor(getConversationStore, Some(getSwappableEmbeddingService)) :::
        CognitionInstruments.createInstruments(
          provider = getCognitionProvider,
          knowledgeStore = getKnowledgeStore,
          embedding = getSwappableEmbeddingService,
          knowledgeIndexer = knowledge.indexer,
          workingDir = Some(getDataDir),
          defaultLimit = getCfg.knowledge.maxMatchedItems,
          snippetLength = 500,
          knowledgeSearch = Some(knowledge.retriever),
        ) :::
        ProviderInstruments.createInstruments(getCognitionProvider) :::
        OptionalProviderInstruments.createInstruments(Some(getCognitionProvider))
    val manager = InstrumentManager(
      dataDir = getDataDir,
      builtInInstruments = builtIns,
      cognitionProvider = getCognitionProvider,
      initialTimeoutConfig = InstrumentTimeoutConfig.fromConfig(getMergedTypesafeConfig),
      httpClient = Some(getDynamicHttpClient),
      mcpClientFactory = Some(createDynamicClient),
    )(using getExecutionContext)
    logger.info("InstrumentManager ready with {} built-in instruments", builtIns.size)
    manager

  def getInstrumentManager: InstrumentManager = instrumentManager
  def getInstrumentFilter: RoleBasedInstrumentFilter = instrumentFilter

end InstrumentModule
