/*
 * Builds the knowledge manager actor from the knowledge settings in the config and from the
 * storage, cognition, knowledge, NLP and session services that this trait must be mixed with. The
 * actor is spawned as a system actor the first time getKnowledgeManager is called, and every later
 * call returns that same reference.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Props}

/** The knowledge manager actor over the knowledge store and its services. */
trait KnowledgeActorModule extends LazyLogging:
  self: StorageModule & CognitionModule & KnowledgeModule & NlpModule & SessionModule =>

  def getCfg: HeftyConfig
  def getActorSystem: ActorSystem[?]

  private lazy val knowledgeManager: ActorRef[KnowledgeProtocol.KnowledgeMessage] =
    val k = getCfg.knowledge
    // The review settings are renamed here for ImprovementConfig: the batch size becomes
    // refineBatchSize, the consolidation threshold becomes duplicateThreshold, and the maximum
    // number of suggestions becomes maxDuplicateClusters.
    val config = KnowledgeProtocol.KnowledgeConfig(
      matchThreshold = k.matchThreshold,
      maxMatchedItems = k.maxMatchedItems,
      extractionTimeoutMs = k.extractionTimeoutMs,
      maxItems = k.maxItems,
      autoValidateModels = k.autoValidateModels,
      improvementConfig = ImprovementConfig(
        refineBatchSize = k.reviewMaxItemsPerBatch,
        duplicateThreshold = k.reviewConsolidationThreshold,
        maxDuplicateClusters = k.reviewMaxConsolidationSuggestions,
      ),
    )
    getActorSystem.systemActorOf(
      KnowledgeManager.create(
        schema = getKnowledgeStore,
        config = config,
        cognition = Some(getCognitionProvider),
        indexer = Some(getKnowledgeComponents.indexer),
        embeddings = Some(getSwappableEmbeddingService),
        conversations = Some(getConversationStore),
        model = Some(getNlpService),
        usage = UsageSinks.UserUsageSink(Some(getSessionManager), None),
      ),
      "knowledge-manager",
      Props.empty
    )

  def getKnowledgeManager: ActorRef[KnowledgeProtocol.KnowledgeMessage] = knowledgeManager

end KnowledgeActorModule
