/*
 * Loads the "instrument" prompts from the PromptRegistry catalog as a string map.
 */
package unnamed

object InstrumentOptionsLoader {
  def resolveInstrumentOptions(instrumentKeyOrEmpty: Option[String]): Map[String, String] = {
    val registry = PromptRegistry
    val registryName = registry.getCatalog
    // An absent key falls back to getDefaultLanguage, which is called only in that case.
    registryName.loadPrompts(instrumentKeyOrEmpty.getOrElse(defaultInstrumentKey(registryName)), instrumentChoicePrompt)
  }

  private def defaultInstrumentKey(promptRegistryList: PromptCatalog): String =
    promptRegistryList.getDefaultLanguage

  private val instrumentChoicePrompt = "instrument"
}
