/*
 * Returns a list holding one QuestionInstrument, built from a provider that may be absent.
 */
package unnamed

object OptionalProviderInstruments:
  def createInstruments(
    optionalProvider: Option[hefty.core.cognition.CognitionProvider]
  ): List[hefty.core.instrument.Instrument] =
    List(
      QuestionInstrument(optionalProvider)
    )
