/*
 * Bundles the knowledge store, embedding, indexer and search settings into one KnowledgeInstrument
 * and returns it as a one-element instrument list.
 */
package unnamed

import java.nio.file.Path

object CognitionInstruments:
  def createInstruments(
    provider: hefty.core.cognition.CognitionProvider,
    knowledgeStore: KnowledgeStore,
    embedding: EmbeddingService,
    knowledgeIndexer: KnowledgeIndexer,
    workingDir: Option[Path],
    defaultLimit: Int,
    snippetLength: Int,
    knowledgeSearch: Option[KnowledgeSearchClient]
  ): List[hefty.core.instrument.Instrument] =
    // Every argument is forwarded in its declared order; workingDir and knowledgeSearch stay as
    // Options, unchanged.
    List(
      KnowledgeInstrument(provider, knowledgeStore, embedding, knowledgeIndexer, workingDir, defaultLimit, snippetLength, knowledgeSearch)
    )
