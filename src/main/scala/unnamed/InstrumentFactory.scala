package unnamed

import hefty.core.instrument.Instrument

/**
 * Each call builds a new one-element list, and the activities instrument is included even when
 * embeddingService is None.
 */
object InstrumentFactory:

  /** Create instruments for a given conversation store and optional embedding service
    */
  def instrumentsFor(
      conversationStore: ConversationStore,
      embeddingService: Option[EmbeddingService]
  ): List[Instrument] = List(
    ActivitiesInstrument(conversationStore, embeddingService)
  )
