/*
 * Returns a list holding one TextAssistInstrument built from the given cognition provider.
 */
package unnamed

object ProviderInstruments:
  def createInstruments(
    provider: hefty.core.cognition.CognitionProvider
  ): List[hefty.core.instrument.Instrument] =
    List(
      TextAssistInstrument(provider)
    )
